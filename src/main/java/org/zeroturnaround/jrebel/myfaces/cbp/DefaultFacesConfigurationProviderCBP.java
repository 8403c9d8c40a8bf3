/*
 * Patches a faces configuration provider in two independent steps. The first tracks whether a
 * non-null custom unmarshaller was set and adds clear(), exposed through
 * JrDefaultFacesConfigurationProvider. The second, only when getFaceletTaglibFacesConfig exists,
 * remembers the resource path most recently looked up. It then routes
 * TagLibraryConfigUnmarshallerImpl.create through __createTagLibrary, which wraps creation between
 * TagLibraryUtil.enterCreateTaglib and exitCreateTaglib.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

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
import org.zeroturnaround.jrebel.myfaces.iface.JrDefaultFacesConfigurationProvider;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryUtil;

/**
 * Patches {@link org.apache.myfaces.config.DefaultFacesConfigurationProvider}
 * by disabling caching of <code>_unmarshaller</code> field.
 * <p>
 * A <code>clear</code> method is added that resets the <code>_unmarshaller</code> field
 * unless a custom unmarshaller has been set.
 * </p>
 * <pre>
 * public void clear() {
 *   if (!hasCustomUnmarshaller) {
 *     LoggerFactory.getLogger("MyFaces").trace("DefaultFacesConfigurationProvider cleared: {}", MiscUtil.identityToString(this));
 *     _unmarshaller = null;
 *   }
 * }</pre>
 * <p><code>setUnmarshaller</code> records whether a non-null unmarshaller was passed
 * as its second argument.</p>
 */
public class DefaultFacesConfigurationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // The clear snippet names MiscUtil and LoggerFactory by their simple names, and these are
    // resolved against the packages imported here.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.apache.myfaces.config");
    cp.importPackage("org.apache.myfaces.shared.util");
    cp.importPackage("org.apache.myfaces.shared_impl.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.monitor");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    disableUnmarshallerCache(ctClass, cp);
    processTaglib(cp, ctClass);
  }

  private void disableUnmarshallerCache(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    // The flag is volatile so that a value set in setUnmarshaller is seen by a thread calling
    // clear. Once true, it is never reset, so every later clear leaves _unmarshaller alone.
    ctClass.addField(CtField.make("private volatile boolean hasCustomUnmarshaller = false;", ctClass));
    // $2 is the second argument of setUnmarshaller; passing null there leaves the flag as it was.
    ctClass.getDeclaredMethod("setUnmarshaller").insertBefore(""
        + "if ($2 != null) {"
        + "   hasCustomUnmarshaller = true;"
        + "}");
    ctClass.addMethod(CtNewMethod.make(""
        + "public void clear() {"
        + "  if (!hasCustomUnmarshaller) {"
        + "    LoggerFactory.getLogger(\"MyFaces\").trace(\"DefaultFacesConfigurationProvider cleared: {}\", MiscUtil.identityToString($0));"
        + "    _unmarshaller = null;"
        + "  }"
        + "}", ctClass));
    ctClass.addInterface(cp.get(JrDefaultFacesConfigurationProvider.class.getName()));
  }

  private void processTaglib(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    cp.importPackage("java.net");
    cp.importPackage("org.apache.myfaces.view.facelets.compiler");
    cp.importPackage("org.apache.myfaces.config.element.facelets");
    CtMethod m;
    // Classes without getFaceletTaglibFacesConfig skip the taglib patch; the unmarshaller patch
    // has already been applied by then.
    try {
      m = ctClass.getDeclaredMethod("getFaceletTaglibFacesConfig");
    } catch (NotFoundException e) {
      return;
    }
    // The package of the first parameter's type is imported so that __createTagLibrary can name
    // ExternalContext by its simple name, whichever package that type lives in.
    final CtClass ec = m.getParameterTypes()[0];
    cp.importPackage(ec.getPackageName());

    ctClass.addMethod(CtNewMethod.make(""
        + "private FaceletTagLibrary __createTagLibrary(String taglibLocation, ExternalContext ec, URL src) {"
        + "  FacesContext ctx = FacesContext.getCurrentInstance();"
        + "  " + TagLibraryUtil.class.getName() + ".enterCreateTaglib(taglibLocation);"
        + "  try {"
        + "    return TagLibraryConfigUnmarshallerImpl.create(ec, src);"
        + "  } finally {"
        + "    " + TagLibraryUtil.class.getName() + ".exitCreateTaglib();"
        + "  }"
        + "}", ctClass));
    // __taglibLocation is set to null on entry, so a create call made before any getResource
    // passes null rather than reading an unassigned local.
    m.addLocalVariable("__taglibLocation", cp.get(String.class.getName()));
    m.insertBefore("__taglibLocation = null;");
    m.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Three kinds of call are rewritten. getResource stores its first argument as the
        // location. create goes through __createTagLibrary with that location placed before the
        // original arguments. getFaceletTagLibConfigurationResources clears the location after it
        // returns. As a result, each create is paired with the last getResource before it.
        if ("getResource".equals(m.getMethodName())) {
          m.replace(""
              + "{"
              + "  __taglibLocation = $1;"
              + "  $_ = $proceed($$);"
              + "}");
        } else if ("create".equals(m.getMethodName())
            && m.getClassName().endsWith("TagLibraryConfigUnmarshallerImpl")) {
          m.replace(""
              + "{"
              + "  $_ = __createTagLibrary(__taglibLocation, $$);"
              + "}");
        } else if ("getFaceletTagLibConfigurationResources".equals(m.getMethodName())) {
          m.replace(""
              + "{"
              + "  $_ = $proceed($$);"
              + "  __taglibLocation = null;"
              + "}");
        }
      }
    });
  }
}
