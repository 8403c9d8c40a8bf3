package org.zeroturnaround.jrebel.myfaces.iface;

import java.io.DataInput;
import java.io.IOException;
import java.util.Set;

/**
 * Implemented on the ClassByteCode class to allow probing its annotations
 */
public interface JrClassByteCodeAnnotationFilter {

  /**
   * Given a dataInputStream, scan for annotations of specified types
   * @param dataInputStream initialized at the beginning of the classfile
   * @param byteCodeAnnotationsNames the names of the annotations to scan for
   * @return true if found, false if not
   * @throws IOException if reading the classfile fails
   */
  boolean couldContainAnnotationsOnClassDef(DataInput dataInputStream, Set<String> byteCodeAnnotationsNames) throws IOException;

}
