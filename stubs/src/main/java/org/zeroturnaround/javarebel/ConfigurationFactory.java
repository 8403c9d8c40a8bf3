package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: gives the configuration of this JVM.
 */
public class ConfigurationFactory {

  private static final Configuration INSTANCE = new Configuration();

  public static Configuration getInstance() {
    return INSTANCE;
  }
}
