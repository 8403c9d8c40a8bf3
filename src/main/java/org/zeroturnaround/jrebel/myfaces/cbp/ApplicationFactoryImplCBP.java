/*
 * Patches the factory's putApplicationOnMap so that, before storing its application, state from an
 * application already on the map is migrated into it.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;

public class ApplicationFactoryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {
	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Application of whichever Faces API the factory's own _application field has
		cp.importPackage(ctClass.getDeclaredField("_application").getType().getName());
		ctClass.getDeclaredMethod("putApplicationOnMap").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// Every call named put inside putApplicationOnMap is matched, whatever its
				// receiver type.
				if (m.getMethodName().equals("put")) {
					// $0 is the call's receiver and $$ its arguments; the lookup runs before
					// $proceed, so previous is the entry this put overwrites, and a null result
					// skips migration.
					m.replace("Application previous = (Application)$0.get(\"org.apache.myfaces.application.ApplicationImpl\");" +
							"if (previous != null) { " +
							" " + FacesConfiguratorUtil.class.getName() + ".migrateState(previous, _application);" +
							"}" +
							"$_ = $proceed($$);");
				}
			}
		});
	}
}
