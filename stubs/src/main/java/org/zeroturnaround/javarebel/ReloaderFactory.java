package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: gives the one {@link Reloader} of this JVM.
 */
public class ReloaderFactory {

  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
