/*
 * Patches a class with Javassist so the result of its getFacesConfigurationProvider method is
 * cleared before returning whenever it implements JrDefaultFacesConfigurationProvider.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.iface.JrDefaultFacesConfigurationProvider;

public class DefaultFacesConfigurationProviderFactoryCBP extends JavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
        // In the inserted code $_ is the method's return value; other provider types skip the
        // clear and are returned as they are.
        ctClass.getDeclaredMethod("getFacesConfigurationProvider").insertAfter(
                "if ($_ instanceof " + JrDefaultFacesConfigurationProvider.class.getName() + ") {"
                + "  ((" + JrDefaultFacesConfigurationProvider.class.getName() + ")$_).clear();" + "}");
    }
}
