/*
 * Patches a class's getAnnotatedClasses method with Javassist so that, while reloading, it rescans
 * annotations through the reloader and returns the cached targetMap instead of running its
 * original body.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.bytecode.DuplicateMemberException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;
import org.zeroturnaround.jrebel.myfaces.util.JrMyFacesReloader;

public class WASMyFacesAnnotationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass)
      throws Exception {
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");
    // A second run fails here with DuplicateMemberException, so an already patched class returns
    // before the hook is prepended twice.
    try {
      ctClass.addField(new CtField(CtClass.booleanType, "__processed", ctClass)); // mark this for single processing
    } catch (DuplicateMemberException ignored) {
      return;
    }
    try {
      // This lookup only checks that the field exists; a missing field or method throws
      // NotFoundException and skips the patch silently.
      ctClass.getDeclaredField("targetMap");
      // The prepended code passes the first argument, this instance, defaultProvider, targetMap
      // and getAnnotationClasses() to the reloader, then returns targetMap.
      ctClass.getDeclaredMethod("getAnnotatedClasses").insertBefore(
          "if (" + FacesConfiguratorUtil.class.getName() + ".isReloading()) { " +
              "  " + JrMyFacesReloader.class.getName() + ".rebelAnnotationScanWas($1, $0, defaultProvider, targetMap, getAnnotationClasses());" +
              "   return targetMap;" +
              "}");
    } catch (NotFoundException ignored) {
    }
  }

}
