package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;

import javassist.ClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import javassist.NotFoundException;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

/**
 * Stand-in for the agent SDK: a processor that gets the loading class as a javassist CtClass, in a
 * fresh ClassPool that sees the loading class loader (and the agent's own loader, for the plug-in's
 * classes), and returns its rewritten bytes.
 */
public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
    ClassPool cp = createClassPool(cl);
    CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
    try {
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } finally {
      ctClass.detach();
    }
  }

  ClassPool createClassPool(ClassLoader cl) {
    ClassPool cp = new ClassPool(false);
    if (cl != null) {
      cp.appendClassPath(new FilteringClassPath(new LoaderClassPath(cl)));
    }
    cp.appendClassPath(new FilteringClassPath(new LoaderClassPath(JavassistClassBytecodeProcessor.class.getClassLoader())));
    return cp;
  }

  /**
   * Whether a name that injected source mentions is looked up as a class. Names whose simple name
   * starts with a lower case letter or '_' are taken for fields, locals and packages.
   */
  public boolean acceptPathAsClass(String classname) {
    char first = classname.charAt(classname.lastIndexOf('.') + 1);
    return first != '_' && !Character.isLowerCase(first);
  }

  private class FilteringClassPath implements ClassPath {
    private final ClassPath delegate;

    FilteringClassPath(ClassPath delegate) {
      this.delegate = delegate;
    }

    public InputStream openClassfile(String classname) throws NotFoundException {
      return acceptPathAsClass(classname) ? delegate.openClassfile(classname) : null;
    }

    public URL find(String classname) {
      return acceptPathAsClass(classname) ? delegate.find(classname) : null;
    }
  }
}
