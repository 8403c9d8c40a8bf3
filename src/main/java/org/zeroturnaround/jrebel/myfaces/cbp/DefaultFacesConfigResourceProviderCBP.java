/*
 * Instruments getMetaInfConfigurationResources so that configuration resources are monitored,
 * including locations seen only through the reloading integration. Two locals are added to the
 * method. At each getResources call, the woven code records the loader's rebel sources and the
 * transparent resource URLs before the original call runs. After the method returns,
 * JrMyFacesReloader starts monitoring the sources together with the method's result, and the
 * collected URLs.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import java.util.List;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.myfaces.util.JrMyFacesReloader;

/**
 * Patches {@link org.apache.myfaces.config.DefaultFacesConfigResourceProvider}
 * <p>
 * Starts monitoring the faces config resources found by
 * <code>getMetaInfConfigurationResources</code>, including JRebel-mapped locations.
 * </p>
 */
public class DefaultFacesConfigResourceProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * If getResources is called several times, jrAllRebelSources keeps only the last call's array,
   * while jrOriginalURLs accumulates the URLs from every call.
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass)
      throws Exception {

    // These imports let the snippets name ArrayList, Collections and IntegrationFactory by their
    // simple names.
    cp.importPackage("java.net");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.support");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Override getMetaInfConfigurationResources for monitoring
    CBPs.process(cp, ctClass)
        .addLocalVariableTo("getMetaInfConfigurationResources",
            RebelSource[].class, "jrAllRebelSources", "null")
        .addLocalVariableTo("getMetaInfConfigurationResources",
            List.class, "jrOriginalURLs", "new ArrayList()")
        .instrument("getMetaInfConfigurationResources",
            CBPs.replaceMethodCall("getResources",
                "{"
                    + "  jrAllRebelSources = IntegrationFactory.getInstance().getRebelSources($0);"
                    + "  jrOriginalURLs.addAll(Collections.list(IntegrationFactory.getInstance().getTransparentResources($0, $1)));"
                    + "  $_ = $proceed($$);"
                    + "}"))
        .insertAfter("getMetaInfConfigurationResources",
            "" + JrMyFacesReloader.class.getName()
                + ".startMonitoringRebelMappedLocations($1, jrAllRebelSources, $_);"
                + JrMyFacesReloader.class.getName()
                + ".startMonitoringRebelMappedLocations($1, jrOriginalURLs);");
  }
}
