package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtMethod;
import javassist.NotFoundException;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

/**
 * Stand-in for the agent SDK: a chain of javassist changes to one class. Methods are named; each
 * step applies to every declared method of that name.
 */
public class CBPs {

  private final ClassPool cp;
  private final CtClass ctClass;

  private CBPs(ClassPool cp, CtClass ctClass) {
    this.cp = cp;
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(cp, ctClass);
  }

  /**
   * @return an editor that replaces every call of methods with that name by the source
   */
  public static ExprEditor replaceMethodCall(final String methodName, final String source) {
    return new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        if (methodName.equals(m.getMethodName())) {
          m.replace(source);
        }
      }
    };
  }

  /**
   * Inserts the source at the end of each constructor that calls super, not this(...), so it
   * runs once for each new instance.
   */
  public CBPs insertAfterLeafCtors(String source) throws CannotCompileException {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter(source);
      }
    }
    return this;
  }

  public CBPs insertBefore(String methodName, String source) throws NotFoundException, CannotCompileException {
    for (CtMethod m : methods(methodName)) {
      m.insertBefore(source);
    }
    return this;
  }

  public CBPs insertAfter(String methodName, String source) throws NotFoundException, CannotCompileException {
    for (CtMethod m : methods(methodName)) {
      m.insertAfter(source);
    }
    return this;
  }

  public CBPs instrument(String methodName, ExprEditor editor) throws NotFoundException, CannotCompileException {
    for (CtMethod m : methods(methodName)) {
      m.instrument(editor);
    }
    return this;
  }

  /**
   * Adds a local variable, set to the initial value at the start of the method.
   */
  public CBPs addLocalVariableTo(String methodName, Class<?> type, String name, String initialValue)
      throws NotFoundException, CannotCompileException {
    for (CtMethod m : methods(methodName)) {
      m.addLocalVariable(name, cp.get(type.getName()));
      m.insertBefore(name + " = " + initialValue + ";");
    }
    return this;
  }

  public CBPs addInterface(Class<?> iface) throws NotFoundException {
    ctClass.addInterface(cp.get(iface.getName()));
    return this;
  }

  public CBPs addMethod(String source) throws CannotCompileException {
    ctClass.addMethod(CtMethod.make(source, ctClass));
    return this;
  }

  private CtMethod[] methods(String methodName) throws NotFoundException {
    CtMethod[] methods = ctClass.getDeclaredMethods(methodName);
    if (methods.length == 0) {
      throw new NotFoundException(methodName + " in " + ctClass.getName());
    }
    return methods;
  }
}
