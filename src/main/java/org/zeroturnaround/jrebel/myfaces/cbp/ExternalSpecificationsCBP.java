/*
 * The patch is applied only when three checks pass: cdiAvailable exists, its type is exactly
 * java.lang.Boolean, and isCDIAvailable is declared. Otherwise the class is returned unchanged.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import java.lang.reflect.Modifier;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Makes isCDIAvailable synchronized and resets the Boolean cdiAvailable field
 * at the start of each call.
 */
public class ExternalSpecificationsCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
            throws Exception {
        CtField f = JavassistUtil.getDeclaredField(ctClass, "cdiAvailable");
        if (f==null)
        	return;
        // A primitive boolean field fails this check, since only the wrapper type can be assigned
        // null.
        if (!Boolean.class.getName().equals(f.getType().getName()))
        	return;
        CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "isCDIAvailable");
        if (m==null)
        	return;
        // With the synchronized flag, the null assignment and the rest of the body run under one
        // monitor, so concurrent isCDIAvailable calls do not interleave between the reset and the
        // body's own use of the field.
        m.setModifiers(m.getModifiers() | Modifier.SYNCHRONIZED);
        m.insertBefore("cdiAvailable = null;");
    }
}
