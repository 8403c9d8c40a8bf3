/*
 * Makes the tag library class implement SourceAwareTagLibrary. It adds three fields, for the
 * source URL, a last-modified time and a creation context, with a plain getter and setter for
 * each. Nothing injected here assigns the fields, so they hold null, 0 and null until a setter is
 * called from elsewhere.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.SourceAwareTagLibrary;
import org.zeroturnaround.jrebel.myfaces.util.TaglibCreationContext;

public class TagLibraryImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The six accessors added below supply the methods of this interface.
    ctClass.addInterface(cp.get(SourceAwareTagLibrary.class.getName()));

    // source

    ctClass.addField(new CtField(cp.get("java.net.URL"), "__source", ctClass));
    // A primitive long, so "unset" and a time of 0 cannot be told apart.
    ctClass.addField(new CtField(CtClass.longType, "__lastModified", ctClass));
    // Holds the TaglibCreationContext that comes back from getTaglibCreationContext.
    ctClass.addField(new CtField(cp.get(TaglibCreationContext.class.getName()), "__ctx", ctClass));

    // The accessors do no checks, so null and any long are stored exactly as given.
    ctClass.addMethod(CtNewMethod.make("public java.net.URL getSource() {" +
                                       "  return __source;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setSource(java.net.URL source) {" +
                                       "  __source = source;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public long getLastModified() {" +
                                         "  return __lastModified;" +
                                         "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setLastModified(long lastModified) {" +
                                         "  __lastModified = lastModified;" +
                                         "}", ctClass));
    // Unlike the URL accessors, these use the fully qualified name, because TaglibCreationContext
    // is not imported into the class pool.
    ctClass.addMethod(CtNewMethod.make("public " + TaglibCreationContext.class.getName() + " getTaglibCreationContext() {" +
                                       "  return __ctx;" +
                                       "}", ctClass));
    ctClass.addMethod(CtNewMethod.make("public void setTaglibCreationContext(" + TaglibCreationContext.class.getName() + " ctx) {" +
                                       "  __ctx = ctx;" +
                                       "}", ctClass));
  }
}
