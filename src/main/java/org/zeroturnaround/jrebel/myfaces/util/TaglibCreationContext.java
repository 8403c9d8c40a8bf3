package org.zeroturnaround.jrebel.myfaces.util;

/**
 * The web application location (e.g. /WEB-INF/my.taglib.xml) that a tag library was created
 * from, or null when MyFaces found it by scanning.
 */
public class TaglibCreationContext {

  private final String location;

  public TaglibCreationContext(String location) {
    this.location = location;
  }

  public String getLocation() {
    return location;
  }

}
