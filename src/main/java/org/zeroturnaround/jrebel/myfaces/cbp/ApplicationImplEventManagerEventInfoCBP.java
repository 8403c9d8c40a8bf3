/*
 * Adds an equals method to the processed class as it is loaded, so that two instances are equal
 * when their event class, source class and the runtime class of their listener all match. Each
 * pair is compared through MiscUtil.objectEquals, and objects of any other runtime class are never
 * equal.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class ApplicationImplEventManagerEventInfoCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // This import lets the bare name MiscUtil in the source string compiled below resolve.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Insert an equals method comparing event class, source class and listener class
    ctClass.addMethod(CtNewMethod.make(
        "public boolean equals(Object o) {" +
            "  if (this == o) return true;" +
            "  if (o == null || !getClass().equals(o.getClass())) {" +
            "    return false;" +
            "  }" +
            "  " + ctClass.getName() + " that = (" + ctClass.getName() + ") o;" +
            "  return MiscUtil.objectEquals(systemEventClass, that.systemEventClass) &&" +
            "          MiscUtil.objectEquals(sourceClass, that.sourceClass) &&" +
            "          MiscUtil.objectEquals(listener.getClass(), that.listener.getClass());" +
            "}", ctClass));
  }
}
