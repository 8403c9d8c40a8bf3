package org.zeroturnaround.javarebel.integration.monitor;

import java.net.URL;

import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Stand-in for the agent SDK: watches the class files that configuration is built from.
 */
public class MonitoredResourceManager {

  private static final FileMonitorAdapter monitor = new FileMonitorAdapter();

  public static void registerConf(Class<?> klass, ClassLoader loader) {
    URL classFile = loader.getResource(klass.getName().replace('.', '/') + ".class");
    if (ResourceUtils.isFileURL(classFile)) {
      monitor.addFile(ResourceUtils.getFile(classFile));
    }
  }
}
