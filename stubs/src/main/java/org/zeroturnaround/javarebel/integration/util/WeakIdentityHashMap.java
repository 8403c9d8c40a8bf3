package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the agent SDK: a map whose keys are compared by identity and held weakly, so an
 * entry goes once its key is unreachable elsewhere.
 */
public class WeakIdentityHashMap<K, V> extends AbstractMap<K, V> {

  private final ReferenceQueue<K> queue = new ReferenceQueue<K>();
  private final Map<Key<K>, V> map = new HashMap<Key<K>, V>();

  @Override
  public V get(Object key) {
    expunge();
    return map.get(new Key<Object>(key, null));
  }

  @Override
  public V put(K key, V value) {
    expunge();
    return map.put(new Key<K>(key, queue), value);
  }

  @Override
  public V remove(Object key) {
    expunge();
    return map.remove(new Key<Object>(key, null));
  }

  @Override
  public boolean containsKey(Object key) {
    expunge();
    return map.containsKey(new Key<Object>(key, null));
  }

  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    expunge();
    Set<Map.Entry<K, V>> entries = new HashSet<Map.Entry<K, V>>();
    for (Map.Entry<Key<K>, V> e : map.entrySet()) {
      K key = e.getKey().get();
      if (key != null) {
        entries.add(new SimpleEntry<K, V>(key, e.getValue()));
      }
    }
    return entries;
  }

  private void expunge() {
    Object ref;
    while ((ref = queue.poll()) != null) {
      map.remove(ref);
    }
  }

  private static final class Key<T> extends WeakReference<T> {
    private final int hash;

    Key(T referent, ReferenceQueue<? super T> queue) {
      super(referent, queue);
      hash = System.identityHashCode(referent);
    }

    @Override
    public int hashCode() {
      return hash;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) {
        return true;
      }
      return o instanceof Key && ((Key<?>) o).get() != null && ((Key<?>) o).get() == get();
    }
  }
}
