package org.zeroturnaround.jrebel.myfaces.iface;

/**
 * Added to the FacesContextImplBase class to allow purging its cached application.
 */
public interface JrFacesContext {

  /**
   * Nulls the cached application and removes the CheckDuplicateJars application-map entry.
   */
  void jrPurge();

}
