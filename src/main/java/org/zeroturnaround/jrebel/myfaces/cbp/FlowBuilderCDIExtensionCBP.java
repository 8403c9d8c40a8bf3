package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.JrCDIFlowExtension;
import org.zeroturnaround.jrebel.myfaces.util.MethodParameterAnnotator;

public class FlowBuilderCDIExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

	private static final String OBSERVES_ANNOTATION_JAKARTA = "jakarta.enterprise.event.Observes";
	private static final String OBSERVES_ANNOTATION_JAVAX = "javax.enterprise.event.Observes";

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");

		// Any implemented interface under jakarta selects the jakarta packages; otherwise javax is
		// used.
		boolean jakarta = false;
		for (String i : ctClass.getClassFile().getInterfaces()) {
			if (i.startsWith("jakarta")) {
				jakarta = true;
				break;
			}
		}
		
		if (jakarta) {
			cp.importPackage("jakarta.enterprise.inject.spi");
			cp.importPackage("jakarta.faces.flow.builder");
		} else {
			cp.importPackage("javax.enterprise.inject.spi");
			cp.importPackage("javax.faces.flow.builder");
		}
		
		cacheProcessProducers(cp, ctClass);
		addFlowDefinitionObserver(cp, ctClass, jakarta);
	}

	private void cacheProcessProducers(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		ctClass.addInterface(cp.get(JrCDIFlowExtension.class.getName()));
		// Keyed by a unique flow key, so each producer is kept once. getFlowProcessProducers
		// returns a view of the values, not a copy.
		ctClass.addField(CtField.make("private final Map jrProducers = Collections.synchronizedMap(new HashMap());", ctClass));
		ctClass.addMethod(CtMethod.make(
				"public Collection getFlowProcessProducers() {" +
                "  return jrProducers.values();" +
                "}", ctClass));
	}

	/**
	 *  The existing findFlowDefinition method is modified so it stores the producer of each ProcessProducer
	 *  event of a flow definition under its unique key, skipping ones already stored.
	 *  If none exists, a new observer method is created:
	 *  <pre> void findFlowDefinition(@Observes ProcessProducer processProducer) {}</pre>
	 */
	private void addFlowDefinitionObserver(ClassPool cp, CtClass ctClass, boolean jakarta) throws CannotCompileException, NotFoundException {
		CtMethod findFlowDefinition;
		try {
			findFlowDefinition = ctClass.getDeclaredMethod("findFlowDefinition");
		} catch (NotFoundException e) {
			// @Observes is added to the parameter afterwards
			findFlowDefinition = CtMethod.make("void findFlowDefinition(ProcessProducer processProducer) { }", ctClass);
			new MethodParameterAnnotator(findFlowDefinition).addAnnotation(0, jakarta ? OBSERVES_ANNOTATION_JAKARTA : OBSERVES_ANNOTATION_JAVAX);
			ctClass.addMethod(findFlowDefinition);
		}

		// The key helper must match the namespace of the ProcessProducer it receives.
		final String flowUtil = (jakarta ? "AnnotatedFlowJakartaUtil" : "AnnotatedFlowUtil"); 
		
		// Only producers whose member carries @FlowDefinition are stored, taken from the event
		// while it is observed. A repeated key returns early, so the original body is skipped for
		// that event.
		findFlowDefinition.insertBefore(
				"if ($1.getAnnotatedMember().isAnnotationPresent(FlowDefinition.class)) {" +
						"  String key = " + flowUtil + ".getUniqueKey($1);" +
						"  if (jrProducers.containsKey(key)){" +
						"    return;" +
						"  }" +
						"  jrProducers.put(key, $1.getProducer());" +							   
						"}");
	}

	
}
