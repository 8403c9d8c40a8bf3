package org.zeroturnaround.jrebel.myfaces.util;

import java.net.URL;

/**
 * Added to tag library classes: where the library was read from, when, and in which context it
 * was created.
 */
public interface SourceAwareTagLibrary {

  URL getSource();

  void setSource(URL source);

  long getLastModified();

  void setLastModified(long lastModified);

  TaglibCreationContext getTaglibCreationContext();

  void setTaglibCreationContext(TaglibCreationContext ctx);

}
