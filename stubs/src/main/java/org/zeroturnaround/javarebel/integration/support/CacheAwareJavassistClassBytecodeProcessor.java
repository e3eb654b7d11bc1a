// Stand-in for the host SDK's caching javassist processor: the bytes produced for the same class
// bytes and caching key are reused.
package org.zeroturnaround.javarebel.integration.support;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;

public abstract class CacheAwareJavassistClassBytecodeProcessor extends JavassistClassBytecodeProcessor {
  private final Map<List<Object>, byte[]> cache = new ConcurrentHashMap<List<Object>, byte[]>();

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    ClassPool cp = classPool(cl);
    List<Object> key = Arrays.<Object>asList(ByteBuffer.wrap(bytecode.clone()), getCachingPolicy(cp, cl).key);
    byte[] result = cache.get(key);
    if (result == null) {
      result = transform(cp, cl, bytecode);
      cache.put(key, result);
    }
    return result;
  }

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  public static class CachingPolicy {
    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    /** Keyed on which of the named classes the pool can see. */
    public static CachingPolicy keyOnClasses(ClassPool cp, String... classNames) {
      boolean[] present = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        present[i] = cp.getOrNull(classNames[i]) != null;
      }
      return keyOnFlags(present);
    }
  }
}
