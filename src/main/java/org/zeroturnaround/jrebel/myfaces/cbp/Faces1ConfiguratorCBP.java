/*
 * Patches a MyFaces configurator's update so that a newer faces configuration also reloads managed
 * beans: a prologue detects the change and sets _jrWasReloaded, and an epilogue reads the flag and
 * calls JrMyFaces1Reloader.reloadBeans1.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * This transformer alters MyFaces Configurator so, in case of modifications to faces configuration,
 * it reloads the managed beans.
 */
public class Faces1ConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {
	
	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        try {
            // A class without update is only logged and left unmodified.
            ctClass.getDeclaredMethod("update");
        } catch (NotFoundException e) {
            LoggerFactory.getLogger("MyFaces").info("Probably has older MyFaces than 1.1.6");
            return;
        }
		
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");
		ctClass.addField(CtField.make("private boolean _jrWasReloaded = false;", ctClass));
		// lastUpdate is zeroed before the original body runs, and the flag carries the detection
		// on to the epilogue.
		ctClass.getDeclaredMethod("update").insertBefore(
			"if (getLastModifiedTime() > lastUpdate) { " +
            "    lastUpdate = 0L; " +
            "    _jrWasReloaded = true;" +
            "}");
		// insertAfter without finally runs only on a normal return, so when update throws, the
		// flag stays set and the beans reload after the next update that returns.
		ctClass.getDeclaredMethod("update").insertAfter(
		    "if (_jrWasReloaded) { " +
		    "    _jrWasReloaded = false;" +
		    "    JrMyFaces1Reloader.reloadBeans1(_externalContext);" +
		    "}"
		);
	}

}
