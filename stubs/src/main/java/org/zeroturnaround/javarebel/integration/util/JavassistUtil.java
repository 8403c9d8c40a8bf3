package org.zeroturnaround.javarebel.integration.util;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.NotFoundException;

/**
 * Stand-in for the agent SDK: javassist look-ups that answer null or false where javassist throws
 * NotFoundException.
 */
public class JavassistUtil {

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, String[] parameterTypes) {
    try {
      return ctClass.getDeclaredMethod(name, ctClass.getClassPool().get(parameterTypes));
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static CtMethod getDeclaredMethod(CtClass ctClass, String name, Class<?>[] parameterTypes) {
    String[] names = new String[parameterTypes.length];
    for (int i = 0; i < names.length; i++) {
      names[i] = parameterTypes[i].getName();
    }
    return getDeclaredMethod(ctClass, name, names);
  }

  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  public static boolean hasDeclaredMethod(ClassPool cp, String className, String name) {
    CtClass ctClass = cp.getOrNull(className);
    return ctClass != null && hasDeclaredMethod(ctClass, name);
  }

  public static CtField getDeclaredField(CtClass ctClass, String name) {
    try {
      return ctClass.getDeclaredField(name);
    } catch (NotFoundException e) {
      return null;
    }
  }

  public static boolean hasDeclaredField(CtClass ctClass, String name) {
    return getDeclaredField(ctClass, name) != null;
  }
}
