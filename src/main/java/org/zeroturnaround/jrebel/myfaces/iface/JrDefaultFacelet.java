package org.zeroturnaround.jrebel.myfaces.iface;

/**
 * Added to the DefaultFacelet class to remember the absolute path a facelet was requested under.
 */
public interface JrDefaultFacelet {

  String getOriginalPath();

  void setOriginalPath(String path);

}
