/*
 * Makes isPostback wait until FacesConfiguratorUtil.waitReloading returns, so a postback check
 * runs only after any reload in progress has finished.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;

/**
 * Upgrades org.apache.myfaces.context.servlet.DefaultRestoreViewSupport
 */
public class DefaultRestoreViewSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // Importing the class itself lets the snippet call waitReloading by its simple class name.
    cp.importPackage(FacesConfiguratorUtil.class.getName());
    
    // wait for reloading to finish
    ctClass.getDeclaredMethod("isPostback").insertBefore(
        "FacesConfiguratorUtil.waitReloading();");
  }
}
