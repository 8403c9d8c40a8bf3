package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Makes the facelet cache (MyFaces 2.1+, where the factory keeps its facelets in a FaceletCache)
 * recheck facelet sources, as DefaultFaceletFactoryCBP does for the factory.
 */
public class FaceletCacheImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    cp.importPackage("org.zeroturnaround.javarebel.support");

    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Runs after each constructor body, so 1000 overrides whatever period the constructor set.
      constructor.insertAfter("this._refreshPeriod = 1000;");
    }

    try {
      CtMethod m = ctClass.getDeclaredMethod("needsToBeRefreshed", cp.get(new String[] {
          "org.apache.myfaces.view.facelets.impl.DefaultFacelet"}));
      // A source changed after the facelet was created is compiled again; a last-modified of 0
      // counts as changed.
      m.setBody("{" +
          "  if (this._refreshPeriod != -1) {" +
          "    long lastModified = new URLResource($1.getSource()).lastModified();" +
          "    return lastModified == 0 || lastModified > $1.getCreateTime();" +
          "  }" +
          "  return false;" +
          "}");
    } catch (NotFoundException ignore) {}
  }
}
