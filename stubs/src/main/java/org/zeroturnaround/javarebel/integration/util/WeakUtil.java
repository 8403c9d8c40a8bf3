package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;

/**
 * Stand-in for the agent SDK: helpers that hold objects weakly.
 */
public class WeakUtil {

  /**
   * @return a listener that passes events on while the given one is still reachable elsewhere
   */
  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<ClassEventListener>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class klass) throws Exception {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }
    };
  }

  public static <T> Set<T> createWeakHashSet(Collection<? extends T> elements) {
    Set<T> set = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
    set.addAll(elements);
    return set;
  }
}
