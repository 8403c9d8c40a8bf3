package org.zeroturnaround.jrebel.myfaces.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResourceCacheTest {

  @Test
  public void resultsAreKeptPerContextForTheCheckInterval() throws Exception {
    // rebel.checkinterval is 200 ms in the test JVM (pom.xml)
    ResourceCache cache = new ResourceCache();
    Object context = new Object();
    cache.setCachedResource(context, "/a.css", "url-a");

    assertEquals("url-a", cache.getCachedResource(context, "/a.css"));
    assertNull(cache.getCachedResource(new Object(), "/a.css"));
    Thread.sleep(300);
    assertNull(cache.getCachedResource(context, "/a.css"));
  }
}
