package org.zeroturnaround.javarebel;

import java.net.URL;

/**
 * Stand-in for the agent SDK: finds the class file of a class by its name without loading it.
 */
public interface ClassResourceSource {

  URL getClassResource(String className);
}
