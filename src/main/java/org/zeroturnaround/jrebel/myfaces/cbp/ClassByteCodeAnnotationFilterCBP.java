/*
 * Rewrites a class's bytecode so that it also implements JrClassByteCodeAnnotationFilter, and
 * leaves its methods unchanged.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.JrClassByteCodeAnnotationFilter;

public class ClassByteCodeAnnotationFilterCBP extends JavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// The interface is looked up in the given pool; if it is absent there, Javassist's
		// NotFoundException propagates out of process.
		ctClass.addInterface(cp.get(JrClassByteCodeAnnotationFilter.class.getName()));
	}

}
