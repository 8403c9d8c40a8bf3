/*
 * Hooks tag library creation so that each created library, together with its source description,
 * is handed to a reloader helper. The create(FacesContext, FaceletTagLibrary) form is tried first
 * and is paired with TagLibraryReloader22. If that form is not declared, the code falls back to a
 * create method found by name alone and to TagLibraryReloader.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryReloader;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryReloader22;

public class TagLibraryConfigCBP  extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Uses jakarta when the class references the jakarta FacesContext, and javax otherwise.
    String facesContext = (ctClass.getRefClasses().contains("jakarta.faces.context.FacesContext") ? "jakarta" : "javax") + ".faces.context.FacesContext";
    try {
      ctClass
          .getDeclaredMethod("create", cp.get(new String[] { facesContext,
                  "org.apache.myfaces.config.element.facelets.FaceletTagLibrary" }))
          .insertAfter(TagLibraryReloader22.class.getName() + ".initTaglib($_, faceletTagLibrary);");

    } catch (NotFoundException ignore) {

      // The fallback matches create by name only, and the injected call names its argument url
      // rather than using a positional $n.
      ctClass.getDeclaredMethod("create").insertAfter(
          TagLibraryReloader.class.getName() + ".initTaglib($_, url);");

    }
  }
}
