/*
 * Checks that the processed RuntimeConfig throttles reload checks. The class bytes are read as a
 * resource, rewritten by the processor and defined by a loader that defines only that one class.
 * The other test in this package reuses the helpers here.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import org.junit.Test;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadableRuntimeConfig;

public class RuntimeConfigCBPTest {

  static final String RUNTIME_CONFIG = "org.apache.myfaces.config.RuntimeConfig";

  /** Defines the processed class itself and leaves the rest to its parent. */
  static class ProcessedClassLoader extends ClassLoader {
    private final String name;
    private final byte[] bytes;

    ProcessedClassLoader(String name, byte[] bytes) {
      // The parent is the test's loader, so MyFaces and ReloadableRuntimeConfig resolve to the
      // same classes the test uses, and the cast to the interface succeeds.
      super(ProcessedClassLoader.class.getClassLoader());
      this.name = name;
      this.bytes = bytes;
    }

    @Override
    protected Class<?> loadClass(String className, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(className)) {
        if (!className.equals(name)) {
          return super.loadClass(className, resolve);
        }
        // A second request for the name returns the class already defined; calling defineClass
        // again would fail with a LinkageError.
        Class<?> c = findLoadedClass(className);
        return c != null ? c : defineClass(className, bytes, 0, bytes.length);
      }
    }
  }

  static byte[] classBytes(String className) throws Exception {
    try (InputStream in = RuntimeConfigCBPTest.class.getClassLoader().getResourceAsStream(className.replace('.', '/') + ".class")) {
      return in.readAllBytes();
    }
  }

  @Test
  public void reloadChecksAreThrottledByTheCheckInterval() throws Exception {
    ClassLoader cl = getClass().getClassLoader();
    byte[] processed = new RuntimeConfigCBP().process(cl, RUNTIME_CONFIG, classBytes(RUNTIME_CONFIG));
    Object config = new ProcessedClassLoader(RUNTIME_CONFIG, processed).loadClass(RUNTIME_CONFIG).getDeclaredConstructor().newInstance();

    ReloadableRuntimeConfig reloadable = (ReloadableRuntimeConfig) config;
    // The first check is allowed; the one right after falls within the rebel.checkinterval
    // milliseconds and is held back.
    assertTrue(reloadable.shouldReload());
    assertFalse(reloadable.shouldReload());
  }
}
