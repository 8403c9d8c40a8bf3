/*
 * Rewrites the processed class's bytecode so it implements JrFacesContext and gains a jrPurge
 * method that sets its _application field to null.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.JrFacesContext;

public class FacesContextImplBaseCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The injected body is compiled against the processed class, so that class must declare an
    // _application field or compilation fails.
    CBPs.process(cp, ctClass).addInterface(JrFacesContext.class)
        .addMethod("public void jrPurge() {" +
                   "  this._application = null;" +
                   "}");
  }
}
