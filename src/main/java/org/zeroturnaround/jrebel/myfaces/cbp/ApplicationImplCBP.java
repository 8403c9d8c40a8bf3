/*
 * Patches an application class at load time. It can add debug instrumentation when a test flag is
 * set, makes isFirstRequestProcessed always return false, and reports a version after each leaf
 * constructor. Only if the class has a _classToResourceDependencyMap field, it also adds a
 * class-event hook that evicts a changed class from that map. The imports come first because the
 * later snippets name VersionStats, ReloaderFactory and WeakUtil by their simple names.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.VersionStats;

/**
 * Upgrades org.apache.myfaces.application.ApplicationImpl
 */
public class ApplicationImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    cp.importPackage(VersionStats.class.getName());
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")) {
      addDebug(ctClass);
    }

    // setBody replaces the whole method, so every caller sees false. NotFoundException is
    // swallowed so that classes lacking the method still get the remaining patches.
    try {
      // always treat the first request as not yet processed
      ctClass.getDeclaredMethod("isFirstRequestProcessed").setBody(
          "return false;");
    } catch (NotFoundException e) {
      // ignore if `isFirstRequestProcessed` doesn't exist
    }

    // report the MyFaces version
    CBPs.process(cp, ctClass).insertAfterLeafCtors("VersionStats.reportPackageImplVersion(\"myfaces\", getClass());");

    // The added onClassEvent removes the class from _classToResourceDependencyMap whatever the
    // event type, so later lookups miss any entry cached for the old class.
    if (JavassistUtil.hasDeclaredField(ctClass, "_classToResourceDependencyMap")) {
      ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
      ctClass.addMethod(CtMethod.make(""
          + "public void onClassEvent(int eventType, Class klass) throws Exception {"
          + "  _classToResourceDependencyMap.remove(klass);"
          + "}",
          ctClass));

      // Registration goes only into constructors that call super, not into those delegating
      // through this(...), so each construction registers exactly one listener, wrapped through
      // WeakUtil.weakCEL.
      for (CtConstructor c : ctClass.getDeclaredConstructors()) {
        if (c.callsSuper()) {
          c.insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
        }
      }
    }
  }

  /**
   * Test-only. In every getRuntimeConfig overload, each getExternalContext call is rewritten so
   * that a null call target logs an error and dumps the stack. After that, $proceed($$) makes the
   * original call and its result goes to $_.
   */
  private void addDebug(CtClass ctClass) throws CannotCompileException {
    for (final CtMethod ctMethod : ctClass.getDeclaredMethods()) {
      if ("getRuntimeConfig".equals(ctMethod.getName())) {
        ctMethod.instrument(new ExprEditor() {
          @Override
          public void edit(MethodCall m) throws CannotCompileException {
            if ("getExternalContext".equals(m.getMethodName())) {
              LoggerFactory.getInstance().info("DEBUG-devuser-201708031326 INSTRUMENTED " + ctMethod);
              m.replace(
                  "if ($0 == null) {" +
                  "  org.zeroturnaround.javarebel.LoggerFactory.getInstance().error(new Throwable(\"DEBUG-devuser-201708031326\"));" +
                  "  Thread.dumpStack(); " +
                  "}" + 
                  "$_ = $proceed($$);"
              );
            }
          }
        });
      }
    }
  }
}
