/*
 * Patches a Facelets taglib handler so that created libraries know their source and tag resource
 * URLs can be redirected. In getLibraryImpl, when that method exists, each newly constructed
 * object is passed with the handler's source to TagLibraryReloader22.initTaglib. In endElement,
 * each new URL first asks TagLibraryUtil.getTagURL and is built the original way only when that
 * returns null. The processed class must have a declaring class, because the Faces namespace is
 * read from it.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import java.net.URL;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryReloader22;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryUtil;

public class LibraryHandlerCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
        throws Exception {
        
        // This import lets the inserted source write URL unqualified.
        cp.importPackage("java.net");
        // the handler names no Faces type: the class it is declared in gives the Faces API
        cp.importPackage((ctClass.getDeclaringClass().getRefClasses().contains("jakarta.faces.context.ExternalContext") ? "jakarta" : "javax") + ".faces.context");
        
        // getLibraryImpl is optional: when it is missing, the NotFoundException is swallowed and
        // only endElement is patched.
        try {
            ctClass.getDeclaredMethod("getLibraryImpl").instrument(new ExprEditor() {
                public void edit(NewExpr e) throws CannotCompileException {
                    // $proceed($$) keeps the original construction, and $_ keeps its result, so
                    // getLibraryImpl still returns the same object after initTaglib has seen it.
                    e.replace("$_ = $proceed($$);" 
                            + TagLibraryReloader22.class.getName() + ".initTaglib($_, this.source);");
                }
            });
        } catch (NotFoundException ex) {
            //ignore
        }

        ctClass.getDeclaredMethod("endElement").instrument(new ExprEditor() {
            public void edit(NewExpr e) throws CannotCompileException {
                // Only URL constructions are replaced; other new expressions in endElement stay
                // unchanged. $2 is the original constructor's second argument, passed along with
                // the external context (null without a current FacesContext).
                if (URL.class.getName().equals(e.getClassName())) {
                    //here we can add check for history
                    e.replace(
                        "{"
                        + "  FacesContext facesContext = FacesContext.getCurrentInstance();"
                        + "  URL result = " + TagLibraryUtil.class.getName() + ".getTagURL(facesContext == null ? null : facesContext.getExternalContext(), $2);"
                        + "  if (result == null) {"
                        + "    result = $proceed($$);"
                        + "  }"
                        + "  $_ = result;"
                        + "}");
                }
            }
        });
    }
}
