/*
 * Adds JrFacesConfig to the loaded class's interfaces and nothing else, so no method of that
 * interface is generated here.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.JrFacesConfig;

/**
 * This transformer makes the Faces configuration class implement {@link JrFacesConfig}.
 */
public class FacesConfigCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(final ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// classPool.get throws NotFoundException when the pool cannot see the interface, and that
		// exception leaves process.
		ctClass.addInterface(classPool.get(JrFacesConfig.class.getName()));
	}
}
