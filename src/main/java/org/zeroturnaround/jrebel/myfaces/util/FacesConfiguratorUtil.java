/*
 * Coordinates MyFaces configuration reloads between threads and holds helpers applied around a
 * reload. enterReload waits for other reloads, raises reloadingCount and enters a MonitorUtil key;
 * exitReload leaves the key, lowers the count and wakes a waiter, so each enterReload needs one
 * exitReload. waitReloading pauses callers until the count reaches zero or a timeout passes.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.myfaces.config.element.ManagedBean;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

public class FacesConfiguratorUtil {
  private static final Logger jrLogger = LoggerFactory.getLogger("MyFaces");

  /**
   * Written under the KEY lock; volatile so the unlocked checks in waitReloading see current
   * values.
   */
  private static volatile int reloadingCount = 0;
  /**
   * Serves both as the monitor key and as the lock and wait object for reloadingCount.
   */
  public static final String
          KEY = FacesConfiguratorUtil.class.getName() + ".reload";

  public static void enterReload() {
    //-- Wait for existing reloading
    waitReloading("enterReload");

    //-- Register this reload
    synchronized (KEY) {
      reloadingCount++;
    }

    MonitorUtil.enter(KEY);
  }

  public static void waitReloading() {
    waitReloading("waitReloading");
  }

  private static void waitReloading(String context) {
    // No wait while the key is active, so a call made between enterReload and exitReload does not
    // wait on its own count.
    if (isReloading()) return;
    if (reloadingCount == 0) return;
    jrLogger.info("{}: {} might be reloading, let's wait a little", context, reloadingCount);

    //-- There is MyFaces configuration code running in some thread
    //-- Let's wait a little
    int i = 0;
    // At most 200 waits of 100 ms, about 20 seconds; exitReload's notify can end a wait early.
    while (reloadingCount != 0 && i < 200) {
      synchronized (KEY) {
        try {
          KEY.wait(100);
        } catch (InterruptedException e) {
          // Clears the interrupt flag so the next wait does not throw at once; the loop keeps
          // going.
          Thread.interrupted();
        }
      }
      i++;
    }
    // On timeout the caller proceeds anyway; the count is only logged.
    if (reloadingCount != 0) {
      jrLogger.info("{}: {} might be still reloading, but let's continue", context, reloadingCount);
    }
  }

  public static void exitReload() {
    MonitorUtil.exit(KEY);
    synchronized (KEY) {
      reloadingCount--;
      KEY.notify();
    }
  }

  public static boolean isReloading() {
    return MonitorUtil.isActive(KEY);
  }

  /**
   * Mutates and returns newBeans: an old bean is appended only when no new bean has its name, so
   * new definitions win. Example: old {a, b}, new {b', c} gives {b', c, a}.
   */
  public static Collection<ManagedBean> mergeBeans(Collection<ManagedBean> oldBeans, Collection<ManagedBean> newBeans) {
    Set<String> newManagedBeanNames = new HashSet<String>();
    for (ManagedBean bean : newBeans) {
      newManagedBeanNames.add(bean.getManagedBeanName());
    }
    for (ManagedBean bean : oldBeans) {
      if (!newManagedBeanNames.contains(bean.getManagedBeanName())) {
        newBeans.add(bean);
      }
    }
    return newBeans;
  }

  /**
   * Hands on to the application made by a reload what configureApplication skips while reloading:
   * the view handler. Both are Applications of the same Faces API, javax or jakarta.
   */
  public static void migrateState(Object previous, Object current) {
    try {
      Method getViewHandler = previous.getClass().getMethod("getViewHandler");
      Object viewHandler = getViewHandler.invoke(previous);
      // Copied only when the current application has none, so a handler already set is kept.
      if (viewHandler != null && getViewHandler.invoke(current) == null) {
        // setViewHandler is looked up with getViewHandler's return type, which fits either Faces
        // API.
        current.getClass().getMethod("setViewHandler", getViewHandler.getReturnType()).invoke(current, viewHandler);
      }
    } catch (ReflectiveOperationException e) {
      // Any reflective failure, including a missing method, becomes an unchecked
      // IllegalStateException.
      throw new IllegalStateException("Could not hand the view handler on to " + current, e);
    }
  }

  public static void clearApplicationIfPresent(Object applicationFactory) {
    Class<?> klass = applicationFactory.getClass();
    try {
      // Walks up the factory's class hierarchy looking for one of the two named classes; if
      // neither is found, nothing changes.
      while (klass != Object.class) {
        if (klass.getName().equals("org.omnifaces.application.OmniApplicationFactory")) {
          ReflectionUtil.setFieldValueOrFail(applicationFactory, klass, "application", null);
          jrLogger.info("wiped {} clean.", applicationFactory);
          break;
        } else if (klass.getName().equals("com.ibm.ws.jsf.config.WASApplicationFactoryImpl")) {
          ReflectionUtil.setFieldValueOrFail(applicationFactory, klass, "_application", null);
          jrLogger.info("wiped {} clean.", applicationFactory);
          break;
        } else {
          klass = klass.getSuperclass();
        }
      }
    } catch (Throwable t) {
      // Any failure, such as a missing field, is logged and swallowed; klass names the class being
      // examined then.
      jrLogger.error("unable to clear " + klass.getName(), t);
    }
  }

}
