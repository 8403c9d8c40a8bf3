package org.zeroturnaround.javarebel;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Stand-in for the agent SDK: the stand-in agent adds this interface to the container's
 * ServletContext class as it loads, so these are the servlet context's own methods.
 */
public interface RebelServletContext {

  String getRealPath(String path);

  URL getResource(String path) throws MalformedURLException;
}
