package org.zeroturnaround.jrebel.myfaces.util;

import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.bytecode.ConstPool;
import org.zeroturnaround.bundled.javassist.bytecode.Descriptor;
import org.zeroturnaround.bundled.javassist.bytecode.MethodInfo;
import org.zeroturnaround.bundled.javassist.bytecode.ParameterAnnotationsAttribute;
import org.zeroturnaround.bundled.javassist.bytecode.annotation.Annotation;

/**
 * Writes runtime-visible annotations on the parameters of a javassist method, which javassist's
 * source compiler can't express.
 */
public class MethodParameterAnnotator {

  private final CtMethod method;

  public MethodParameterAnnotator(CtMethod method) {
    this.method = method;
  }

  /**
   * Adds an annotation with no members to the parameter at the index (0 for the first) of a method
   * that has no parameter annotations yet, such as one just made with CtMethod.make.
   */
  public void addAnnotation(int parameterIndex, String annotationType) {
    MethodInfo info = method.getMethodInfo();
    ConstPool constPool = info.getConstPool();
    ParameterAnnotationsAttribute attribute = new ParameterAnnotationsAttribute(constPool, ParameterAnnotationsAttribute.visibleTag);
    Annotation[][] annotations = new Annotation[Descriptor.numOfParameters(info.getDescriptor())][0];
    annotations[parameterIndex] = new Annotation[] { new Annotation(annotationType, constPool) };
    attribute.setAnnotations(annotations);
    info.addAttribute(attribute);
  }

}
