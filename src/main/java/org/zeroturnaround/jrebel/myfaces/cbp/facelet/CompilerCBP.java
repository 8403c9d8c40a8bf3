/*
 * Patches the class's compile method so that tag libraries are reloaded before each compile. The
 * processor first imports the Faces context package so that the inserted source can name
 * FacesContext. It then picks one of two code shapes, depending on whether the class declares an
 * initialized field.
 */
package org.zeroturnaround.jrebel.myfaces.cbp.facelet;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryReloader;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryReloader22;

public class CompilerCBP extends CacheAwareJavassistClassBytecodeProcessor {
    
    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
        throws Exception {
        
        // The namespace is jakarta only when the class already references
        // jakarta.faces.context.FacesContext; any other class gets javax.
        cp.importPackage((ctClass.getRefClasses().contains("jakarta.faces.context.FacesContext") ? "jakarta" : "javax") + ".faces.context");
        try {
            // This call only probes for the field: when it is absent, Javassist throws
            // NotFoundException, which selects the variant without the flag.
            ctClass.getDeclaredField("initialized");
            
            // The initialized guard skips reloading on the first compile at startup. The catch
            // variant has no such flag, so it reloads every time and passes a null external
            // context when no FacesContext is current.
            ctClass.getDeclaredMethod("compile").insertBefore(
                "{  if (initialized) "//don't init on startup
                + "    " + TagLibraryReloader.class.getName() + ".reload(libraries, FacesContext.getCurrentInstance());"
                + "}"
            );
        } catch (NotFoundException ex) {
            //this is 2.2 case
            
            ctClass.getDeclaredMethod("compile").insertBefore(
                "{  FacesContext facesContext = FacesContext.getCurrentInstance();"
                + "  " + TagLibraryReloader22.class.getName() + ".reload(libraries, facesContext, facesContext == null ? null : facesContext.getExternalContext());"
                + "}"
            );
        }
        
    }
    
}
