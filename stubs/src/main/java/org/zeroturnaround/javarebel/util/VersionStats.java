package org.zeroturnaround.javarebel.util;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Stand-in for the agent SDK: logs, once per product, the version of the package a class is in.
 */
public class VersionStats {

  private static final Set<String> reported = ConcurrentHashMap.newKeySet();

  public static void reportPackageImplVersion(String product, Class<?> klass) {
    if (reported.add(product)) {
      Package p = klass.getPackage();
      LoggerFactory.getInstance().info("{} version {}", product, p == null ? null : p.getImplementationVersion());
    }
  }
}
