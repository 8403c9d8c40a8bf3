package org.zeroturnaround.javarebel.integration.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the agent SDK: per-thread, re-entrant markers. A marker is active on a thread
 * between enter and the matching exit.
 */
public class MonitorUtil {

  private static final ThreadLocal<Map<String, Integer>> depths = new ThreadLocal<Map<String, Integer>>() {
    @Override
    protected Map<String, Integer> initialValue() {
      return new HashMap<String, Integer>();
    }
  };

  public static void enter(String key) {
    Integer depth = depths.get().get(key);
    depths.get().put(key, depth == null ? 1 : depth + 1);
  }

  public static void exit(String key) {
    Integer depth = depths.get().get(key);
    if (depth == null || depth <= 1) {
      depths.get().remove(key);
    } else {
      depths.get().put(key, depth - 1);
    }
  }

  public static boolean isActive(String key) {
    return depths.get().containsKey(key);
  }
}
