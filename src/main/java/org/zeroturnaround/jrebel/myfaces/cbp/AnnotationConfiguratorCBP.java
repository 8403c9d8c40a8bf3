/*
 * Adds the JrAnnotationConfigurator interface to a configurator class that declares
 * createFacesConfig, together with a bridge method jrCreateFacesConfig. The bridge takes the
 * context as Object, casts it to the first parameter type of createFacesConfig, and casts the
 * result to JrFacesConfig, so callers need not know the context type at compile time.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.myfaces.iface.JrAnnotationConfigurator;

/**
 * Upgrades org.apache.myfaces.config.annotation.AnnotationConfigurator
 */
public class AnnotationConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // the added method takes Object instead of ExternalContext and casts to the actual parameter type
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "createFacesConfig");
    // A class without createFacesConfig is left unchanged, so the interface is only ever added
    // together with its bridge method.
    if (m != null) {
      cp.importPackage("org.zeroturnaround.jrebel.myfaces.iface.JrFacesConfig");
      ctClass.addInterface(cp.get(JrAnnotationConfigurator.class.getName()));
      ctClass.addMethod(CtNewMethod.make(
          "public JrFacesConfig jrCreateFacesConfig(Object externalContext, boolean metadataComplete) {"
          + "  return (JrFacesConfig)createFacesConfig("
          + "(" + m.getParameterTypes()[0].getName() + ") externalContext, metadataComplete);"
          + "}",
          ctClass));
    }
  }
}
