/*
 * Rewrites a facelet class with Javassist so that each facelet instance remembers the absolute
 * path it was first loaded from, and resolves relative includes against that path. process adds a
 * static logger and then makes the class implement JrDefaultFacelet, with an __originalPath field
 * and its accessors. It then routes the path given to resolveURL inside getRelativePath through
 * FaceletUtil.getFaceletPath. Finally it adds an include overload that takes a String first, and
 * rewrites include calls in the String include so they go through that overload. The steps must
 * run in this order, because later injected source compiles against the logger, the field and the
 * new overload.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.myfaces.iface.JrDefaultFacelet;
import org.zeroturnaround.jrebel.myfaces.util.FaceletUtil;

public class DefaultFaceletCBP  extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Lets the injected field source name Logger and LoggerFactory without their package.
    cp.importPackage("org.zeroturnaround.javarebel");

    // logger

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getLogger(\"MyFaces\");", ctClass));

    // Must come first among the three steps: the code injected by the next two reads
    // __originalPath or calls setOriginalPath, and that code would not compile without them.
    implementJrDefaultFacelet(cp, ctClass);
    patchGetRelativePathMethod(ctClass);
    instrumentIncludeMethod(cp, ctClass);
  }

  /**
   * Adds the interface, a String field that stays null until set, and a getter and setter for it;
   * the setter logs each assignment through jrLogger, so the logger field has to exist already.
   */
  private void implementJrDefaultFacelet(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrDefaultFacelet.class.getName()));
    ctClass.addField(new CtField(cp.get("java.lang.String"), "__originalPath", ctClass));
    ctClass.addMethod(CtNewMethod.make("public String getOriginalPath() {" +
        "  return this.__originalPath;" +
        "}", ctClass));

    ctClass.addMethod(CtNewMethod.make("public void setOriginalPath(String path) {" +
        "  jrLogger.info(\"Set original path to '{}' for facelet {}\", path, this);" +
        "  this.__originalPath = path;" +
        "}", ctClass));
  }

  // patch getRelativePath so that resolveURL gets a path resolved against the original path

  private void patchGetRelativePathMethod(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // getRelativePath must be declared on this class itself; otherwise NotFoundException leaves
    // process.
    ctClass.getDeclaredMethod("getRelativePath").instrument(new ExprEditor() {
      @Override
      public void edit(final MethodCall m) throws CannotCompileException {
        if ("resolveURL".equals(m.getMethodName())) {

          // If the called resolveURL takes three parameters, the path is the third argument and
          // the second is given to FaceletUtil. Otherwise the path is the second argument and the
          // first is given. If the called method cannot be resolved, the exception is swallowed
          // and the two-parameter form is used.
          boolean isNewVersion = false;
          try { // resolveURL with three parameters
                if (m.getMethod().getParameterTypes().length == 3) {
                  isNewVersion = true;
                }
          } catch (NotFoundException ignore) {
          }

          if (isNewVersion) {
            // For example, resolveURL(a, b, "x.xhtml") becomes resolveURL(a, b, getFaceletPath(b,
            // "x.xhtml", __originalPath)), and $_ receives its result as the call's value.
            m.replace("{" +
                    "  String path = $3;" +
                    "  String originalPath = __originalPath;" +
                    "  String newPath = " + FaceletUtil.class.getName() + ".getFaceletPath($2, path, originalPath);" +
                    "  $_ = $proceed($1, $2, newPath);" +
                    "}");
          } else {
            m.replace("{" +
                    "  String path = $2;" +
                    "  String originalPath = __originalPath;" +
                    "  String newPath = " + FaceletUtil.class.getName() + ".getFaceletPath($1, path, originalPath);" +
                    "  $_ = $proceed($1, newPath);" +
                    "}");
          }

        }
      }
    });
  }

  // instrument include methods, so they could restore __originalPath

  private void instrumentIncludeMethod(ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    // UIComponent of the Faces API the class uses
    String uiComponent = (ctClass.getRefClasses().contains("jakarta.faces.component.UIComponent") ? "jakarta" : "javax") + ".faces.component.UIComponent";

    // 1. include(AbstractFaceletContext ctx,
    //            UIComponent c,
    //            URL relativePath)

    String[] params1 = new String[] {
        "org.apache.myfaces.view.facelets.AbstractFaceletContext",
        uiComponent,
        "java.net.URL"
    };
    // Both include overloads must be declared here, or NotFoundException propagates out of
    // process.
    CtMethod include1 = ctClass.getDeclaredMethod("include",
        cp.get(params1));

    // Copies the URL include and puts a String in front of its parameters, giving include(String,
    // ctx, c, URL); because of that shift, $1 in the copy is the new String.
    CtMethod copyMethod = CtNewMethod.copy(include1, "include", ctClass, null);
    copyMethod.insertParameter(cp.get(String.class.getName()));
    // The String is kept in a local so that the call replacement below can read it by name.
    copyMethod.addLocalVariable("path", cp.get("java.lang.String"));
    copyMethod.insertBefore("path = $1;");

    // include method will check its path to set its original path

    copyMethod.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Before each include call inside the copy proceeds with unchanged arguments, its target
        // records the path as its original path, but only when the path is absolute:
        // "/pages/a.xhtml" is recorded, while "b.xhtml" or null is not.
        if ("include".equals(m.getMethodName())) {
          m.replace("{" +
                " if (path != null && path.startsWith(\"/\")) " +
                "   $0.setOriginalPath(path);" +
                " $_ = $proceed($$);" +
              "}");

        }
      }
    });

    // The overload is added before include2 is rewritten, since the rewritten calls there invoke
    // include(String, ...).
    ctClass.addMethod(copyMethod);

    // 2. include(AbstractFaceletContext ctx,
    //            UIComponent c,
    //            String relativePath)

    String[] params2 = new String[] {
        "org.apache.myfaces.view.facelets.AbstractFaceletContext",
        uiComponent,
        "java.lang.String"
    };
    CtMethod include2 = ctClass.getDeclaredMethod("include",
        cp.get(params2));

    // Captures the third argument at method entry, so the replacement code can refer to it as
    // relativePath.
    include2.addLocalVariable("relativePath", cp.get("java.lang.String"));
    include2.insertBefore("relativePath = $3;");

    // In order to properly restore original path we need to rewrite all include calls
    // in include(ctx, c, relativePath) method to pass original path
    // in addition to relative one

    include2.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (m.getMethodName().equals("include")) {
          // With __originalPath "/pages/main.xhtml" and relativePath "inc/p.xhtml", the call
          // becomes include("/pages/main.xhtml/../inc/p.xhtml", args), where the String goes in
          // front of the call's own arguments. A relativePath of "/x.xhtml" passes "/x.xhtml"
          // instead. A URL-form relativePath, or an unset original path, keeps the original call.
          m.replace("if (this.__originalPath != null" +
      "    && this.__originalPath.startsWith(\"/\")" +
      "    && !relativePath.startsWith(\"/\")" +
      "    && !" + ResourceUtils.class.getName() + ".isUrl(relativePath)) {" +
      "  include(this.__originalPath + \"/../\" + relativePath, $$);" +
      "} else if (relativePath.startsWith(\"/\")) {" +
      "  include(relativePath, $$);" +
      "} else {" +
      "  $proceed($$);" +
      "}");
        }
      }
    });
  }
}
