package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

/**
 * Stand-in for the agent SDK: a processor whose output is kept, so the same class bytes loaded
 * again (in another class loader, say) are not processed again. What else the output depends on
 * is named by {@link #getCachingPolicy}.
 */
public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {

  private final Map<String, byte[]> cache = new ConcurrentHashMap<String, byte[]>();

  @Override
  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = createClassPool(cl);
    String key = className + "#" + Arrays.hashCode(bytecode) + "#" + getCachingPolicy(cp, cl).key;
    byte[] result = cache.get(key);
    if (result == null) {
      result = super.process(cl, className, bytecode);
      cache.put(key, result);
    }
    return result;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /**
   * What the processed output depends on besides the class bytes.
   */
  public static class CachingPolicy {

    final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /**
     * The output depends on which of these classes the pool can see.
     */
    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      StringBuilder key = new StringBuilder();
      for (String name : classNames) {
        key.append(cp.getOrNull(name) != null ? '1' : '0');
      }
      return new CachingPolicy(key.toString());
    }
  }
}
