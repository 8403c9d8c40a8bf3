package org.zeroturnaround.javarebel.portlet;

/**
 * Stand-in for the agent side: a portlet faces context that wraps the faces context it was made
 * from. No portlet container is part of this project, so nothing creates one here.
 */
public interface JrPortletFacesContextWrapper {

  Object jrUnwrap();
}
