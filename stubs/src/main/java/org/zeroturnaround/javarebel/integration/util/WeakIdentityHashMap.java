package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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

  /**
   * A live view of the map that skips cleared keys; its entries compare by key and value identity.
   */
  @Override
  public Set<Map.Entry<K, V>> entrySet() {
    return entries;
  }

  private final Set<Map.Entry<K, V>> entries = new AbstractSet<Map.Entry<K, V>>() {
    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
      expunge();
      List<Map.Entry<K, V>> live = new ArrayList<Map.Entry<K, V>>();
      for (Map.Entry<Key<K>, V> e : map.entrySet()) {
        K key = e.getKey().get();
        if (key != null) {
          live.add(new Entry(key, e));
        }
      }
      final Iterator<Map.Entry<K, V>> it = live.iterator();
      return new Iterator<Map.Entry<K, V>>() {
        private Map.Entry<K, V> last;

        public boolean hasNext() {
          return it.hasNext();
        }

        public Map.Entry<K, V> next() {
          return last = it.next();
        }

        public void remove() {
          if (last == null) {
            throw new IllegalStateException();
          }
          WeakIdentityHashMap.this.remove(last.getKey());
          last = null;
        }
      };
    }

    @Override
    public int size() {
      int size = 0;
      for (Iterator<Map.Entry<K, V>> it = iterator(); it.hasNext(); it.next()) {
        size++;
      }
      return size;
    }
  };

  private final class Entry implements Map.Entry<K, V> {
    private final K key;
    private final Map.Entry<Key<K>, V> entry;

    Entry(K key, Map.Entry<Key<K>, V> entry) {
      this.key = key;
      this.entry = entry;
    }

    public K getKey() {
      return key;
    }

    public V getValue() {
      return entry.getValue();
    }

    public V setValue(V value) {
      return entry.setValue(value);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof Map.Entry && ((Map.Entry<?, ?>) o).getKey() == key && ((Map.Entry<?, ?>) o).getValue() == getValue();
    }

    @Override
    public int hashCode() {
      return System.identityHashCode(key) ^ System.identityHashCode(getValue());
    }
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
