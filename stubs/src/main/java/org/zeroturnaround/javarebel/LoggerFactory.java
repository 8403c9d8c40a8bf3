package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: hands out console loggers by product prefix.
 */
public class LoggerFactory {

  private static final Logger AGENT = new Logger("Agent");

  public static Logger getInstance() {
    return AGENT;
  }

  public static Logger getLogger(String productPrefix) {
    return AGENT.productPrefix(productPrefix);
  }
}
