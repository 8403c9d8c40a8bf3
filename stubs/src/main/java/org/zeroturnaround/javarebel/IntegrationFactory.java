package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: gives the one {@link Integration} of this JVM.
 */
public class IntegrationFactory {

  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
