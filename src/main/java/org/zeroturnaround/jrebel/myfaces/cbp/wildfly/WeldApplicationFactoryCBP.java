/*
 * Adds a synchronized purgeApplication method to the processed class if it does not already
 * declare one. The added method logs the instance it runs on to the "MyFaces" logger, then sets
 * its application field to null.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.wildfly;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class WeldApplicationFactoryCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        // Lets the injected source refer to LoggerFactory by its short name.
        cp.importPackage("org.zeroturnaround.javarebel");

        // The check keeps a second pass over the same class from adding a duplicate method, which
        // would fail.
        if (!JavassistUtil.hasDeclaredMethod(ctClass, "purgeApplication")) {
            ctClass.addMethod(CtNewMethod.make("public synchronized void purgeApplication() { "
                    + " LoggerFactory.getLogger(\"MyFaces\").info(\"purge application from: \" + $0); "
                    + " this.application = null;"
                    + "}", ctClass));
        }
    }

}
