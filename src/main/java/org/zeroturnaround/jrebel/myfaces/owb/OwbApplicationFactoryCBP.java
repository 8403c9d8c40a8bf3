package org.zeroturnaround.jrebel.myfaces.owb;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * In order to be able to notify the application wrapper when it needs to change, a method {@code purgeApplication} is
 * added to the OWB application factory that notifies the application wrapper.
 */
public class OwbApplicationFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor
{

  private static final String MYFACES_FACTORY = "org.apache.myfaces.application.ApplicationFactoryImpl";
  private static final String APP_IFACE = JrMyfacesOwbApplication.class.getName();

  /**
   * {@inheritDoc}
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("javax.faces.application");
    // The method is generated only when this pool can see the MyFaces factory class, because the
    // cast in its body needs that class.
    if (cp.getOrNull(MYFACES_FACTORY) != null) {
      // After MyFaces purges its application, the wrapper is pointed at the factory's new
      // application. This step is skipped while no wrapper has been set.
      ctClass.addMethod(CtMethod.make(
          "public void purgeApplication() {" +
              "  if (wrapped instanceof " + MYFACES_FACTORY + ") {" +
              "    (("+ MYFACES_FACTORY + ") wrapped).purgeApplication();" +
              "    if (this.wrappedApplication != null) {" +
              "      ((" + APP_IFACE + ") this.wrappedApplication).jrSetWrapped(wrapped.getApplication());" +
              "    }" +
              "  }" +
              "}",
          ctClass));
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Cache entries depend on whether the MyFaces factory class is present, which is the same
    // check that process makes.
    return CachingPolicy.keyOnClasses(cp, new String[] {MYFACES_FACTORY});
  }

}
