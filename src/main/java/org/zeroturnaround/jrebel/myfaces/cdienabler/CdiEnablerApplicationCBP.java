/*
 * Rewrites the processed class with Javassist so it implements JrMyfacesOwbApplication, through a
 * generated jrSetWrapped that stores the given Application in the class's own application field.
 */
package org.zeroturnaround.jrebel.myfaces.cdienabler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.owb.JrMyfacesOwbApplication;

/**
 * Makes the processed application implement {@link JrMyfacesOwbApplication}
 * so that its wrapped application can be replaced.
 */
public class CdiEnablerApplicationCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		// Lets the method source below use the simple name Application, so it must run before
		// CtMethod.make.
		cp.importPackage("javax.faces.application");

		ctClass.addInterface(cp.get(JrMyfacesOwbApplication.class.getName()));

		// Compiles only if the class has an application field that accepts an Application;
		// otherwise make throws and no method is added.
		ctClass.addMethod(CtMethod.make("public void jrSetWrapped(Application application) {"
				+"  this.application = application;" + "}", ctClass));
	}
}
