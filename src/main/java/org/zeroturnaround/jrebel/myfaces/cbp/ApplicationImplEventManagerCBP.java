package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;

public class ApplicationImplEventManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // The injected source refers to FacesConfiguratorUtil by its simple name, so it must be
    // imported into the pool before compiling.
    cp.importPackage(FacesConfiguratorUtil.class.getName());

    // Insert into all 'subscribeToEvent(..)' methods an 'if' statement to check if the listener is already added
    // and the call is due to class reloading
    for (CtMethod m : ctClass.getDeclaredMethods("subscribeToEvent")) {
      m.instrument(new ExprEditor() { // Method calls are also expression so ExprEditor can be used
        public void edit(MethodCall m)
            throws CannotCompileException {
          if ("add".equals(m.getMethodName())) {
            // Outside reloading, every add runs as before. While reloading, a listener the
            // receiver already contains is not added again, and $_ then keeps its default value.
            m.replace(
                "{" +
                    "  if (!FacesConfiguratorUtil.isReloading() || !$0.contains($1)) {" +
                    "    $_ = $proceed($$);" +
                    "  }" +
                    "}");
          }
        }
      });
    }
  }
}
