package org.zeroturnaround.javarebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the agent SDK's class reloader. The stand-in reloads no classes: it keeps the
 * listeners it is given and nothing more.
 */
public class Reloader {

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<ClassEventListener>();

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }
}
