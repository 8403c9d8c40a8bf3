package org.zeroturnaround.javarebel.myfaces;

import java.util.Collections;
import java.util.Map;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;

/**
 * Stand-in for the agent side: one file monitor per servlet context.
 */
public class MyFacesFileMonitorHolder {

  private static final Map<RebelServletContext, FileMonitorAdapter> monitors =
      Collections.synchronizedMap(new WeakIdentityHashMap<RebelServletContext, FileMonitorAdapter>());

  public static FileMonitorAdapter get(RebelServletContext sc) {
    return monitors.get(sc);
  }

  public static FileMonitorAdapter getOrCreate(RebelServletContext sc) {
    synchronized (monitors) {
      FileMonitorAdapter fm = monitors.get(sc);
      if (fm == null) {
        fm = new FileMonitorAdapter();
        monitors.put(sc, fm);
      }
      return fm;
    }
  }
}
