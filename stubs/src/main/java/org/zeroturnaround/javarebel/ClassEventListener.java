package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK: told when a class is reloaded. The stand-in agent reloads no
 * classes, so it only keeps these listeners (see {@link Reloader}).
 */
public interface ClassEventListener {

  void onClassEvent(int eventType, Class klass) throws Exception;
}
