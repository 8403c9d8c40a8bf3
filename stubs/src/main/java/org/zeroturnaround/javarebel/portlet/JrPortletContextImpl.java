package org.zeroturnaround.javarebel.portlet;

/**
 * Stand-in for the agent side: a portlet context that holds the servlet context it runs in. No
 * portlet container is part of this project, so nothing creates one here.
 */
public interface JrPortletContextImpl {

  Object jrServletContext();
}
