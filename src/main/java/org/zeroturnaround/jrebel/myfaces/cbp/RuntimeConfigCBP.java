/*
 * Rewrites the RuntimeConfig class with Javassist, adding a static throttler field and a public
 * shouldReload method backed by it, then makes the class implement ReloadableRuntimeConfig.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadableRuntimeConfig;

/**
 * The integration support for org.apache.myfaces.config.RuntimeConfig.
 */
public class RuntimeConfigCBP extends JavassistClassBytecodeProcessor {
  
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the source strings compiled below refer to ReRunThrottler by its simple name.
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    // reload checks are throttled
    ctClass.addField(
        CtField.make("private final static ReRunThrottler throttler = new ReRunThrottler();", ctClass));
    // The throttler is static, so all instances share one throttle state; shouldReload is true
    // only when shouldThrottle reports false.
    ctClass.addMethod(
        CtMethod.make(
            "public boolean shouldReload() { " +
            "  return !throttler.shouldThrottle();" + 
            "}", ctClass));
    
    ctClass.addInterface(cp.get(ReloadableRuntimeConfig.class.getName()));
  }
}
