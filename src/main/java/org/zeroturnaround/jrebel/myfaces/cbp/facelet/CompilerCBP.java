package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryrReloader;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryrReloader22;

public class CompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
        throws Exception {
        
        try {
            ctClass.getDeclaredField("initialized");
            
            ctClass.getDeclaredMethod("compile").insertBefore(
                "{  if (initialized) "//don't init on startup
                + "    " + TagLibraryrReloader.class.getName() + ".reload(libraries);"
                + "}"
            );
        } catch (NotFoundException ex) {
            //this is 2.2 case
            
            ctClass.getDeclaredMethod("compile").insertBefore(
                "{  " + TagLibraryrReloader22.class.getName() + ".reload(libraries);"
                + "}"
            );
        }
        
    }
    
}
