/*
 * Instruments a managed bean builder class so that built beans can be re-initialized and tracked.
 * First, getScope is made to tolerate a null view root. Next, the code probes for a three-argument
 * initializeProperties to pick the argument text used by a generated reloadBean method. It then
 * adds the ReloadingManagedBeanBuilder interface. Last, buildManagedBean registers session and
 * application scoped beans with JrMyFaces1Reloader.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadingManagedBeanBuilder;
import org.zeroturnaround.jrebel.myfaces.util.JrMyFaces1Reloader;

public class ManagedBeanBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getInstance().productPrefix("MyFaces");

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // These imports let short names in the injected source strings, such as ManagedBean, Map, List
    // and FacesContext, resolve when they are compiled.
    cp.importPackage("org.apache.myfaces.config.element");
    cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");
    cp.importPackage("java.util");
    cp.importPackage("javax.faces.context");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    ctClass.getDeclaredMethod("getScope").instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if ("getViewRoot".equals(m.getMethodName())) {
          // A null result from any getViewRoot call inside getScope is swapped for a new empty
          // UIViewRoot, so the code that follows gets a non-null root.
          m.replace(
              "{" +
              "  $_ = $proceed($$);" +
              "  if ($_ == null) {" +
              "    $_ = new javax.faces.component.UIViewRoot();" +
              "  }" +
              "}");
        }
      }
    });

    String methodName = "initializeProperties";

    CtClass[] params = new CtClass[] {
        cp.get("javax.faces.context.FacesContext"),
        cp.get("org.apache.myfaces.config.element.ManagedBean"),
        cp.get("java.lang.Object")
    };

    // The three-argument form takes the whole bean configuration, while the fallback takes its
    // managed properties and scope separately, so this text is spliced into reloadBean.
    String initializeParams;
    try {
      ctClass.getDeclaredMethod(methodName, params);
      log.log("Method '" + methodName + "' with 3 arguments found, looks like it's MyFaces 2.x");
      initializeParams = "ctx, beanConfiguration, bean";
    }
    catch (NotFoundException e) {
      log.log("Method '" + methodName + "' with 3 arguments not found, looks like it's MyFaces 1.2");
      initializeParams = "ctx, beanConfiguration.getManagedProperties(), beanConfiguration.getManagedBeanScope(), bean";
    }

    // reloadBean reruns the initialization that matches the configuration's init mode on an
    // existing bean; any other init mode leaves the bean untouched.
    ctClass.addMethod(CtMethod.make(
      "public void reloadBean(FacesContext ctx, Object bean, ManagedBean beanConfiguration) { " +
      "  if (beanConfiguration.getInitMode() == ManagedBean.INIT_MODE_PROPERTIES) { " +
      "    initializeProperties(" + initializeParams + "); " +
      "  } else if (beanConfiguration.getInitMode() == ManagedBean.INIT_MODE_MAP) { " +
      "    initializeMap(ctx, beanConfiguration.getMapEntries(), (Map) bean); " +
      "  } else if (beanConfiguration.getInitMode() == ManagedBean.INIT_MODE_LIST) { " +
      "    initializeList(ctx, beanConfiguration.getListEntries(), (List) bean); " +
      "  } " +
      "}", ctClass));

    ctClass.addInterface(
        cp.get(ReloadingManagedBeanBuilder.class.getName()));

    // In the appended code $_ is the built bean, $1 the FacesContext and $2 the bean
    // configuration; scopes are compared ignoring case, so "Session" is registered too.
    ctClass.getDeclaredMethod("buildManagedBean").insertAfter(
        "if (\"session\".equalsIgnoreCase($2.getManagedBeanScope()) || " +
        "    \"application\".equalsIgnoreCase($2.getManagedBeanScope())) {" +
        JrMyFaces1Reloader.class.getName() + ".addBean($1.getExternalContext(), $_, $2.getManagedBeanName());" +
        "}");
  }
}
