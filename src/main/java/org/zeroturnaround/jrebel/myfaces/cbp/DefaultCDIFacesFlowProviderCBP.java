package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;

/**
 * Patches <code>getAnnotatedFlows</code>.
 * <p>
 * If a <code>getBeanManager</code> method is available, the flows are looked up
 * through the bean manager; otherwise the cached flows are dropped while reloading.
 * </p>
 */
public class DefaultCDIFacesFlowProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // The return type's package is imported so BeanManager resolves by simple name. A "jakarta"
    // prefix selects the jakarta flow util.
    CtMethod getBeanManagerM = JavassistUtil.getDeclaredMethod(ctClass, "getBeanManager");
    if (getBeanManagerM != null) {
      cp.importPackage(getBeanManagerM.getReturnType().getName());
      cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");

      String util = getBeanManagerM.getReturnType().getName().startsWith("jakarta")
          ? "AnnotatedFlowJakartaUtil"
          : "AnnotatedFlowUtil";

      // The whole body is replaced, so flows are looked up on every call. A null bean manager
      // yields null.
      ctClass.getDeclaredMethod("getAnnotatedFlows").setBody(
          "{" +
          "  BeanManager beanManager = getBeanManager($1);" +
          "  if (beanManager != null) {" +
          "    return " + util + ".getFlows(beanManager);" +
          "  }" +
          "  return null;" +
          "}");
    } else {
      // reset annotated flows to null on reload
      ctClass.getDeclaredMethod("getAnnotatedFlows").insertBefore(""
          + "if (" + FacesConfiguratorUtil.class.getName() + ".isReloading()) {"
          + "  flows = null;"
          + "}");
    }
  }
}
