/*
 * Checks that ResourceCache keeps results per context object only for the check interval, and that
 * concurrent first writes for one context all survive.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class ResourceCacheTest {

  @Test
  public void resultsAreKeptPerContextForTheCheckInterval() throws Exception {
    // rebel.checkinterval is 200 ms in the test JVM (pom.xml)
    ResourceCache cache = new ResourceCache();
    Object context = new Object();
    cache.setCachedResource(context, "/a.css", "url-a");

    assertEquals("url-a", cache.getCachedResource(context, "/a.css"));
    // A different context object shares nothing, even for the same path.
    assertNull(cache.getCachedResource(new Object(), "/a.css"));
    // 300 ms is past the 200 ms interval, so the entry has expired.
    Thread.sleep(300);
    assertNull(cache.getCachedResource(context, "/a.css"));
  }

  /**
   * Two requests of a new context cache their look-ups at the same time: none is lost.
   */
  @Test
  public void lookupsCachedAtOnceForOneContextAreAllKept() throws Exception {
    ResourceCache cache = new ResourceCache();
    ExecutorService requests = Executors.newFixedThreadPool(2);
    try {
      // Each of the 200 rounds uses a fresh context, so both threads race to create its entries.
      for (int round = 0; round < 200; round++) {
        Object context = new Object();
        // The barrier releases both threads together, making their first writes overlap.
        CyclicBarrier start = new CyclicBarrier(2);
        List<Future<?>> done = new ArrayList<Future<?>>();
        for (String request : new String[] { "a", "b" }) {
          done.add(requests.submit(() -> {
            start.await();
            for (int i = 0; i < 200; i++) {
              cache.setCachedResource(context, "/" + request + i, request);
            }
            return null;
          }));
        }
        for (Future<?> f : done) {
          // get rethrows any exception from a writer thread, so a failed write fails the test.
          f.get();
        }
        for (String request : new String[] { "a", "b" }) {
          for (int i = 0; i < 200; i++) {
            assertEquals("round " + round, request, cache.getCachedResource(context, "/" + request + i));
          }
        }
      }
    } finally {
      requests.shutdown();
    }
  }
}
