/*
 * Adds a per-instance ResourceCache to a resource loader's getResourceURL and getResourcePaths
 * methods, passing the current ExternalContext and the path argument to it. Each method first asks
 * its cache and returns a non-null hit. Otherwise it runs its original body and hands the result
 * to the cache.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RootExternalContextResourceLoaderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    // FacesContext of the Faces API the class uses
    cp.importPackage((ctClass.getRefClasses().contains("jakarta.faces.context.FacesContext") ? "jakarta" : "javax") + ".faces.context");
    cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");

    // If getResourceURL(String) is absent, the NotFoundException skips both its cache field and
    // its injected code.
    try {
      CtMethod m = ctClass.getDeclaredMethod("getResourceURL", cp.get(new String[] {String.class.getName()}));
      ctClass.addField(CtField.make(
          "private final ResourceCache cacheUrl = new ResourceCache();", ctClass));
      m.insertAfter(
          "cacheUrl.setCachedResource(FacesContext.getCurrentInstance().getExternalContext(), $1, $_);");
      // insertBefore code runs ahead of the original body, so a non-null cached URL is returned
      // without doing the real lookup; a null lookup falls through to it.
      m.insertBefore(
          "URL cached = (URL)cacheUrl.getCachedResource(FacesContext.getCurrentInstance().getExternalContext(), $1);" +
          "if (cached != null) {" +
          "  return cached;" +
          "}");
    } catch (NotFoundException e) {
      // no getResourceURL method
    }

    // Unlike getResourceURL, this lookup is unguarded, so a class without getResourcePaths(String)
    // makes process throw.
    CtMethod m = ctClass.getDeclaredMethod("getResourcePaths", cp.get(new String[] {String.class.getName()}));

    ctClass.addField(CtField.make(
        "private final ResourceCache cachePaths = new ResourceCache();", ctClass));
    m.insertAfter(
        "cachePaths.setCachedResource(FacesContext.getCurrentInstance().getExternalContext(), $1, $_);");
    // Same order as above: a cached non-null Set returns early, and otherwise the computed Set is
    // stored after the body runs.
    m.insertBefore(
        "Set cached = (Set)cachePaths.getCachedResource(FacesContext.getCurrentInstance().getExternalContext(), $1);" +
        "if (cached != null) {" +
        "  return cached;" +
        "}");
  }
}
