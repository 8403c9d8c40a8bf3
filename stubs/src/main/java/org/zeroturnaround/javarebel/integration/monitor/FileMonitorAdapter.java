package org.zeroturnaround.javarebel.integration.monitor;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the agent SDK's file monitor. It polls: each isDirty call walks the watched files
 * and directory trees and compares what it finds with what it saw last time, so new, changed and
 * removed files all count.
 */
public class FileMonitorAdapter {

  private final Set<File> files = new LinkedHashSet<File>();
  private final Set<File> dirs = new LinkedHashSet<File>();
  private Map<File, Long> seen = new HashMap<File, Long>();

  public synchronized void addFile(File file) {
    if (files.add(file)) {
      seen.putAll(snapshotOf(file, false));
    }
  }

  public synchronized void addRecursiveDir(File dir) {
    if (dirs.add(dir)) {
      seen.putAll(snapshotOf(dir, true));
    }
  }

  /**
   * @return whether anything watched changed since the last call (or since it was added)
   */
  public synchronized boolean isDirty() {
    Map<File, Long> now = new HashMap<File, Long>();
    for (File file : files) {
      now.putAll(snapshotOf(file, false));
    }
    for (File dir : dirs) {
      now.putAll(snapshotOf(dir, true));
    }
    boolean dirty = !now.equals(seen);
    seen = now;
    return dirty;
  }

  private static Map<File, Long> snapshotOf(File file, boolean recursive) {
    Map<File, Long> result = new HashMap<File, Long>();
    walk(file, recursive, result);
    return result;
  }

  private static void walk(File file, boolean recursive, Map<File, Long> result) {
    File[] children = recursive ? file.listFiles() : null;
    if (children != null) {
      for (File child : children) {
        walk(child, true, result);
      }
    } else {
      // a missing file is recorded too, so its appearance counts as a change
      result.put(file, file.exists() ? file.lastModified() * 31 + file.length() : -1L);
    }
  }

  @Override
  public synchronized String toString() {
    return "FileMonitorAdapter" + files + dirs;
  }
}
