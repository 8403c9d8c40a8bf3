/*
 * Patches the OWB application class to implement JrMyfacesOwbApplication, whose jrSetWrapped
 * replaces the instance's wrappedApplication field. When FacesWrapper can be loaded, it also
 * implements FacesWrapper, with getWrapped returning that field.
 */
package org.zeroturnaround.jrebel.myfaces.owb;

import javax.faces.FacesWrapper;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Interfaces the OWB application with {@link JrMyfacesOwbApplication}.
 */
public class OwbApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor
{
  
  /**
   * {@inheritDoc}
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the generated source name Application without a package.
    cp.importPackage("javax.faces.application");
    ctClass.addInterface(cp.get(JrMyfacesOwbApplication.class.getName()));
    ctClass.addMethod(CtMethod.make(
        "public void jrSetWrapped(Application application) {" +
        "  this.wrappedApplication = application;" +
        "}", 
        ctClass));
    if (isFacesWrapperVisible()) {
      ctClass.addInterface(cp.get(FacesWrapper.class.getName()));
      ctClass.addMethod(CtMethod.make(
          "public Object getWrapped() {" +
          "  return this.wrappedApplication;" +
          "}", 
          ctClass));
    }
  }
  
  /**
   * Loading FacesWrapper.class throws NoClassDefFoundError when the JSF API lacks it.
   */
  private static boolean isFacesWrapperVisible() {
    try {
      // FacesWrapper is only available when JSF 2.0 is present
      FacesWrapper.class.getName();
    } catch (NoClassDefFoundError e) {
      return false;
    }
    return true;
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache is keyed on the visibility flag, so output with and without getWrapped is never
    // reused in the other setting.
    return CachingPolicy.keyOnFlags(isFacesWrapperVisible());
  }
  
}
