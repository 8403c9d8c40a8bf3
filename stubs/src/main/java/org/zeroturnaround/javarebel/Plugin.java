package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's plug-in contract: the agent finds the class named in the plug-in
 * jar's manifest, asks checkDependencies and, when that is true, calls preinit once.
 */
public interface Plugin {

  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getId();

  String getName();

  String getDescription();

  String getAuthor();

  String getWebsite();
}
