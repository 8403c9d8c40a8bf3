/*
 * Checks that cached scan results fill in what a later, shorter scan of the same loader misses.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.Test;

public class DefaultAnnotationProviderUtilTest {

  @Test
  public void aLaterScanGetsTheClassesTheFirstScanFound() {
    Map<ClassLoader, Collection<Class<?>>> cache = new HashMap<ClassLoader, Collection<Class<?>>>();
    ClassLoader cl = getClass().getClassLoader();
    DefaultAnnotationProviderUtil.cacheScanResults(cache, cl, new ArrayList<Class<?>>(Arrays.asList(String.class, Integer.class)));

    // a scan during a reload skips the jars, so it finds less
    Collection<Class<?>> rescan = new ArrayList<Class<?>>(Arrays.asList(Integer.class, Long.class));
    // The later scan's collection is filled in place: {Integer, Long} becomes {String, Integer,
    // Long}, compared as sets so order and the class found twice don't count.
    DefaultAnnotationProviderUtil.cacheScanResults(cache, cl, rescan);
    assertEquals(new HashSet<Class<?>>(Arrays.asList(String.class, Integer.class, Long.class)), new HashSet<Class<?>>(rescan));
  }
}
