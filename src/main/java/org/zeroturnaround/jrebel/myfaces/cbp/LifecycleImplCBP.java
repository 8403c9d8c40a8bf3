/*
 * Rewrites the Lifecycle class's execute method so it first passes its first argument's external
 * context to JrMyFacesReloader.registerExternalContext, and every isProjectStage call inside
 * execute evaluates to false.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.JrMyFacesReloader;

public class LifecycleImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // $1 is execute's first parameter; "$_ = false;" sets each replaced call's result without
    // invoking the original isProjectStage.
    CBPs.process(cp, ctClass)
      .insertBefore("execute",
        JrMyFacesReloader.class.getName() + ".registerExternalContext($1.getExternalContext());")
      .instrument("execute", CBPs.replaceMethodCall("isProjectStage", "$_ = false;")
    );
  }

}
