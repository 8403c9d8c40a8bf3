package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: rewrites the bytes of a class as it loads.
 */
public interface ClassBytecodeProcessor {

  /**
   * @return the new bytes, or the given ones when nothing changed
   */
  byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception;
}
