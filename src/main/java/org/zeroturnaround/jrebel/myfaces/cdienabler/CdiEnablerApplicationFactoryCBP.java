/*
 * Adds a purgeApplication method to the processed application factory, but only when the MyFaces
 * ApplicationFactoryImpl can be found in the class pool. The added method purges the delegate
 * factory and then points the existing application wrapper at the delegate's newly returned
 * application. Caching is keyed on that class.
 */
package org.zeroturnaround.jrebel.myfaces.cdienabler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.owb.JrMyfacesOwbApplication;

public class CdiEnablerApplicationFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final String MYFACES_FACTORY = "org.apache.myfaces.application.ApplicationFactoryImpl";
  private static final String APP_IFACE = JrMyfacesOwbApplication.class.getName();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("javax.faces.application");

    if (cp.getOrNull(MYFACES_FACTORY) != null) {

      // The purge happens first, so that getApplication then returns the fresh instance. The
      // wrapper is re-pointed only if this.application is already set, and it is cast to
      // JrMyfacesOwbApplication for the call.
      ctClass.addMethod(CtMethod.make("public void purgeApplication() {" +
          "  if (applicationFactory instanceof " + MYFACES_FACTORY + ") {" +
          "    (("+ MYFACES_FACTORY +") applicationFactory).purgeApplication();" +
          "    if (this.application != null) {" +
          "      ((" + APP_IFACE + ") this.application).jrSetWrapped(applicationFactory.getApplication());" +
          "    }" +
          "  }" +
          "}", ctClass));

    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cached result depends on whether ApplicationFactoryImpl is resolvable, since process
    // adds the method only in that case.
    return CachingPolicy.keyOnClasses(cp, new String[] { MYFACES_FACTORY });
  }
}
