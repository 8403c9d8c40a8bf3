package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's configuration, read from system properties.
 */
public class Configuration {

  private static final int DEFAULT_CHECK_INTERVAL = 1000;

  public boolean getBoolean(String name) {
    return Boolean.getBoolean(name);
  }

  /**
   * @return milliseconds between checks for changed files, from rebel.checkinterval
   */
  public int getCheckInterval() {
    return Integer.getInteger("rebel.checkinterval", DEFAULT_CHECK_INTERVAL);
  }
}
