package org.zeroturnaround.jrebel.myfaces.iface;

import java.io.DataInputStream;

/**
 * Added to the DefaultAnnotationProvider class to probe class files for JSF annotations.
 */
public interface CheckableAnnotationProvider {

  /**
   * @param in a stream at the beginning of a class file
   * @return TRUE if the class could carry JSF annotations
   */
  Boolean _jrAnnotationCheck(DataInputStream in);

}
