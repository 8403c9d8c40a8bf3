package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: times a piece of work and traces how long it took.
 */
public class StopWatch {

  private final Logger logger;
  private final String name;
  private final long start = System.nanoTime();

  StopWatch(Logger logger, String name) {
    this.logger = logger;
    this.name = name;
  }

  public void stop() {
    logger.trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000L);
  }
}
