package org.zeroturnaround.javarebel.integration.util;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Stand-in for the agent SDK: reflection helpers that throw unchecked exceptions.
 */
public class ReflectionUtil {

  public static void setFieldValueOrFail(Object target, Class<?> klass, String fieldName, Object value) {
    try {
      Field field = klass.getDeclaredField(fieldName);
      field.setAccessible(true);
      field.set(target, value);
    } catch (Exception e) {
      throw new RuntimeException("Could not set " + klass.getName() + "." + fieldName, e);
    }
  }

  /**
   * Calls the static method of that name, declared by the class or a superclass, whose parameters
   * take the arguments. Only the classes' own methods are looked at, so a method an interface
   * declares with types this class loader can't see does not get in the way.
   */
  public static Object invokeStaticByArgs(Class<?> klass, String methodName, Object[] args) {
    for (Class<?> c = klass; c != null; c = c.getSuperclass()) {
      for (Method m : c.getDeclaredMethods()) {
        if (m.getName().equals(methodName) && Modifier.isStatic(m.getModifiers()) && accepts(m.getParameterTypes(), args)) {
          try {
            m.setAccessible(true);
            return m.invoke(null, args);
          } catch (InvocationTargetException e) {
            throw new RuntimeException(e.getCause());
          } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
          }
        }
      }
    }
    throw new RuntimeException("No static method " + klass.getName() + "." + methodName + " takes these arguments");
  }

  private static boolean accepts(Class<?>[] types, Object[] args) {
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      if (args[i] != null && !types[i].isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }
}
