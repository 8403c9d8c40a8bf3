package org.zeroturnaround.jrebel.myfaces.util;

import java.util.Arrays;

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
   * Adds an annotation with no members to the parameter at the index (0 for the first).
   */
  public void addAnnotation(int parameterIndex, String annotationType) {
    MethodInfo info = method.getMethodInfo();
    ConstPool constPool = info.getConstPool();
    ParameterAnnotationsAttribute attribute =
        (ParameterAnnotationsAttribute) info.getAttribute(ParameterAnnotationsAttribute.visibleTag);
    Annotation[][] annotations;
    if (attribute == null) {
      attribute = new ParameterAnnotationsAttribute(constPool, ParameterAnnotationsAttribute.visibleTag);
      annotations = new Annotation[Descriptor.numOfParameters(info.getDescriptor())][0];
    } else {
      annotations = attribute.getAnnotations();
    }
    Annotation[] forParameter = Arrays.copyOf(annotations[parameterIndex], annotations[parameterIndex].length + 1);
    forParameter[forParameter.length - 1] = new Annotation(annotationType, constPool);
    annotations[parameterIndex] = forParameter;
    attribute.setAnnotations(annotations);
    info.addAttribute(attribute);
  }

}
