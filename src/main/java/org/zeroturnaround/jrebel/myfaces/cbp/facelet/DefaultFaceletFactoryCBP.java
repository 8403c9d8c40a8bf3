/*
 * Patches the facelet factory so that cached facelets are rechecked against their sources, and so
 * that each facelet records the path under which it was first requested. Every constructor ends by
 * setting _refreshPeriod to 1000. needsToBeRefreshed(DefaultFacelet) gets a last-modified
 * comparison, and both getFacelet variants stamp the returned facelet's original path. Each method
 * patch is skipped through NotFoundException when that method is not declared, so the same
 * processor handles factory classes that lack some of them.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.JrDefaultFacelet;

public class DefaultFaceletFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Lets the injected body name URLResource without its package.
    cp.importPackage("org.zeroturnaround.javarebel.support");

    CtConstructor[] constructors = ctClass.getConstructors();

    for (CtConstructor constructor : constructors) {
      // insertAfter code runs at the end of each constructor, so it replaces whatever value the
      // constructor assigned.
      constructor.insertAfter("this._refreshPeriod = 1000;");
    }

    try {
      CtClass[] params = cp.get(new String[] {
          "org.apache.myfaces.view.facelets.impl.DefaultFacelet"});
      CtMethod m = ctClass.getDeclaredMethod("needsToBeRefreshed", params);
      // Unless refreshing is off (-1), a facelet is stale when its source reports 0 or a time
      // after its creation: with a create time of 5000, a last-modified time of 6000 or 0 gives
      // true, and 4000 gives false.
      m.setBody("{" +
          "  if (this._refreshPeriod != -1) {" +
          "    long lastModified = new URLResource($1.getSource()).lastModified();" +
          "    return lastModified == 0 || lastModified > $1.getCreateTime();" +
          "  }" +
          "  return false;" +
          "}");
    } catch (NotFoundException ignore) {}

    // Remember original path of facelet that we got here from

    try {
      // Here $1 is the requested path.
      CtMethod m = ctClass.getDeclaredMethod("getFacelet",
          cp.get(new String[] {
              String.class.getName()
          }));

      // The path is set only while it is null, so the first path a facelet was fetched under wins;
      // $_ is the returned facelet.
      m.insertAfter("{" +
          "  if ($_ instanceof " + JrDefaultFacelet.class.getName() + ") {" +
          "    " + JrDefaultFacelet.class.getName() + " df = (" + JrDefaultFacelet.class.getName() + ") $_;" +
          "    if (df.getOriginalPath() == null) {" +
          "      df.setOriginalPath($1);" +
          "    }" +
          "   }" +
          "}");
    } catch (NotFoundException e) {
    }

    // the FacesContext of the Faces API the class uses
    String facesContext = (ctClass.getRefClasses().contains("jakarta.faces.context.FacesContext") ? "jakarta" : "javax") + ".faces.context.FacesContext";

    // Remember original path of facelet that we got here from
    // getFacelet(FacesContext, String) variant

    try {
      CtMethod m = ctClass.getDeclaredMethod("getFacelet",
          cp.get(new String[] {
              facesContext,
              String.class.getName()
          }));

      // Same stamping as above, but in this variant the path is the second argument.
      m.insertAfter("{" +
          "  if ($_ instanceof " + JrDefaultFacelet.class.getName() + ") {" +
          "    " + JrDefaultFacelet.class.getName() + " df = (" + JrDefaultFacelet.class.getName() + ") $_;" +
          "    if (df.getOriginalPath() == null) {" +
          "      df.setOriginalPath($2);" +
          "    }" +
          "   }" +
          "}");
    } catch (NotFoundException e) {
    }
  }
}
