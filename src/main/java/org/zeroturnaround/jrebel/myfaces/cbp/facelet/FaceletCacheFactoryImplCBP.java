/*
 * Rewrites a class's bytecode at load time so that, inside its getFaceletCache method, calls named
 * getLongInitParameter no longer run and the value 1 is used in their place.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class FaceletCacheFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
            throws Exception {
        // Javassist throws NotFoundException if the class declares no such method, and process
        // passes it on to its caller.
        CtMethod m = ctClass.getDeclaredMethod("getFaceletCache");
        // instrument walks the method body and calls edit once for each method call site it finds.
        m.instrument(new ExprEditor() {
            public void edit(MethodCall m) throws CannotCompileException {
                // Every long init parameter read here yields 1
                if ("getLongInitParameter".equals(m.getMethodName())) {
                    // $_ is Javassist's slot for the call's result, so the call is dropped and 1
                    // is stored instead; matching is by name only, so every overload is replaced.
                    m.replace("{  $_ = 1;}");
                }
            }
        });
    }
}
