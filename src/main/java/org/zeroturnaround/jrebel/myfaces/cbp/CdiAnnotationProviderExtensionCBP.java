/*
 * Rewrites the processed class as it is loaded so that its declared release() method does nothing
 * and returns at once.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class CdiAnnotationProviderExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Turn 'release()' into a no-op
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "release");
    // A null result means no release() was found, and the class is then left unchanged.
    if (m != null) {
      m.setBody("return;");
    }
  }
}
