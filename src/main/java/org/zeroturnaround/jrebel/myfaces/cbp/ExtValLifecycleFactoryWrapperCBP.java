/*
 * Adds purgeLifecycle to a factory wrapper, forwarding the call to the wrapped object's own public
 * no-argument purgeLifecycle.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Upgrades org.apache.myfaces.extensions.validator.core.factory.*FactoryWrapper
 * <pre>
 *   public void purgeLifecycle() throws Exception {
 *     this.wrapped.getClass().getMethod("purgeLifecycle", new Class[0]).invoke(this.wrapped, new Object[0]);
 *   }
 *</pre>
 */
public class ExtValLifecycleFactoryWrapperCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // getMethod searches the runtime class of wrapped, so the snippet compiles whatever the
    // field's declared type is. If no such public method exists, NoSuchMethodException leaves
    // through the declared throws Exception.
    ctClass.addMethod(CtMethod.make(""
      + "public void purgeLifecycle() throws Exception {"
      + "   this.wrapped.getClass().getMethod(\"purgeLifecycle\", new Class[0]).invoke(this.wrapped, new Object[0]);"
      + "}",
      ctClass));
  }
}
