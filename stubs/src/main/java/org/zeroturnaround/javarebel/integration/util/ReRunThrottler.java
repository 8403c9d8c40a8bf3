package org.zeroturnaround.javarebel.integration.util;

import org.zeroturnaround.javarebel.ConfigurationFactory;

/**
 * Stand-in for the agent SDK: lets a check run at most once per check interval
 * (rebel.checkinterval).
 */
public class ReRunThrottler {

  private final long interval = ConfigurationFactory.getInstance().getCheckInterval();
  private long lastRun = Long.MIN_VALUE;

  /**
   * @return true when the last run that was let through is less than the check interval ago
   */
  public synchronized boolean shouldThrottle() {
    long now = System.currentTimeMillis();
    if (lastRun != Long.MIN_VALUE && now - lastRun < interval) {
      return true;
    }
    lastRun = now;
    return false;
  }
}
