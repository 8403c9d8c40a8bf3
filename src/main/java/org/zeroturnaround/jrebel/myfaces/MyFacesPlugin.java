/*
 * Registers integration processors with the JRebel integration service so that named Apache
 * MyFaces classes, and related classes from OpenWebBeans, Weld, a CDI enabler and some
 * application-server adapters, are handed to a matching processor. preinit does all the
 * registration. Most registrations are tied to the plugin's own class loader, and hasMyFaces2
 * picks which of two processors handles FacesConfigurator. checkDependencies reports whether any
 * of three marker classes exists as a class resource. The remaining getters supply fixed metadata
 * for the plugin.
 */
package org.zeroturnaround.jrebel.myfaces;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.myfaces.cbp.AnnotationConfiguratorCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ApplicationFactoryImplCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ApplicationImplCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ApplicationImplEventManagerCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ApplicationImplEventManagerEventInfoCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.CdiAnnotationProviderExtensionCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.DefaultAnnotationProviderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.DefaultCDIFacesFlowProviderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.DefaultFacesConfigResourceProviderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.DefaultFacesConfigurationProviderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.DefaultFacesConfigurationProviderFactoryCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.DefaultRestoreViewSupportCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ExtValLifecycleFactoryWrapperCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ExtValRenderKitFactoryCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ExternalSpecificationsCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.FaceletViewDeclarationLanguageCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.Faces1ConfiguratorCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.FacesConfigCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.FacesConfiguratorCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.FacesContextImplBaseCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.FlowBuilderCDIExtensionCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.LifecycleImplCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ManagedBeanBuilderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.RootExternalContextResourceLoaderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.RuntimeConfigCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.WASMyFacesAnnotationProviderCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.CompilerCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.DefaultFaceletCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.DefaultFaceletFactoryCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.FaceletCacheFactoryImplCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.FaceletCacheImplCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.LibraryHandlerCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.TagLibraryConfigCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.TagLibraryImplCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.wildfly.WeldApplicationFactoryCBP;
import org.zeroturnaround.jrebel.myfaces.cdienabler.CdiEnablerApplicationCBP;
import org.zeroturnaround.jrebel.myfaces.cdienabler.CdiEnablerApplicationFactoryCBP;
import org.zeroturnaround.jrebel.myfaces.owb.OwbApplicationCBP;
import org.zeroturnaround.jrebel.myfaces.owb.OwbApplicationFactoryCBP;

/**
 * Stateless JRebel plugin: registration happens in preinit, and the other methods return fixed
 * values or inspect the resource source they are given.
 */
public class MyFacesPlugin implements Plugin {

  /**
   * Product prefix for MyFaces.
   */
  public static final String PRODUCT_PREFIX_MYFACES = "MyFaces";

  /**
   * Registers every processor through the shared Integration instance; apart from the two branches
   * on MyFaces 2 and the test-hack flag, the same set is registered on each call.
   */
  public void preinit() {
    Integration i = IntegrationFactory.getInstance();
    // The plugin's own loader is passed to almost every registration and to hasMyFaces2, so the
    // MyFaces version check and the processors share one loader.
    final ClassLoader cl = MyFacesPlugin.class.getClassLoader();

    i.addIntegrationProcessor(cl, "org.apache.myfaces.application.ApplicationImpl", new ApplicationImplCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.application.ApplicationImplEventManager", new ApplicationImplEventManagerCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.application.ApplicationImplEventManager$EventInfo", new ApplicationImplEventManagerEventInfoCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.context.servlet.FacesContextImplBase", new FacesContextImplBaseCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.config.ManagedBeanBuilder", new ManagedBeanBuilderCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.config.annotation.AnnotationConfigurator", new AnnotationConfiguratorCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.config.annotation.CdiAnnotationProviderExtension", new CdiAnnotationProviderExtensionCBP());
    // The array overload binds one processor instance to several class names, so whichever of
    // these names exists is handled the same way.
    i.addIntegrationProcessor(cl, new String[] {
      "org.apache.myfaces.config.impl.digester.elements.FacesConfigImpl",
      "org.apache.myfaces.config.impl.digester.elements.FacesConfig"
    }, new FacesConfigCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.config.RuntimeConfig", new RuntimeConfigCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.lifecycle.DefaultRestoreViewSupport", new DefaultRestoreViewSupportCBP());

    // Exactly one FacesConfigurator processor is registered: FacesConfiguratorCBP when
    // AnnotationConfigurator is loadable, otherwise Faces1ConfiguratorCBP. The other registrations
    // in this block are made only in the MyFaces 2 case.
    if (hasMyFaces2(cl)) {
      i.addIntegrationProcessor(cl, "org.apache.myfaces.application.ApplicationFactoryImpl", new ApplicationFactoryImplCBP());
      i.addIntegrationProcessor(cl, "org.apache.myfaces.lifecycle.LifecycleImpl", new LifecycleImplCBP());
      i.addIntegrationProcessor(cl, "org.apache.myfaces.config.annotation.DefaultAnnotationProvider", new DefaultAnnotationProviderCBP());
      // Unlike its neighbours, this registration uses the overload without a class loader
      // argument.
      i.addIntegrationProcessor("com.ibm.ws.jsf.config.annotation.WASMyFacesAnnotationProvider", new WASMyFacesAnnotationProviderCBP());
      i.addIntegrationProcessor(cl, "org.apache.myfaces.extensions.validator.core.renderkit.ExtValRenderKitFactory", new ExtValRenderKitFactoryCBP());
      i.addIntegrationProcessor(cl, "org.apache.myfaces.extensions.validator.core.startup.ExtValLifecycleFactoryWrapper", new ExtValLifecycleFactoryWrapperCBP());

      i.addIntegrationProcessor(cl, "org.apache.myfaces.config.FacesConfigurator", new FacesConfiguratorCBP());
    } else {
      // not myfaces 2
      i.addIntegrationProcessor(cl, "org.apache.myfaces.config.FacesConfigurator", new Faces1ConfiguratorCBP());
    }
    // The facelets, tag library, resource loader and configuration provider processors from here
    // on are registered whatever the hasMyFaces2 result.
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.impl.DefaultFacelet", new DefaultFaceletCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.impl.DefaultFaceletFactory", new DefaultFaceletFactoryCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.impl.FaceletCacheFactoryImpl", new FaceletCacheFactoryImplCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.impl.FaceletCacheImpl", new FaceletCacheImplCBP());
    // Two nested LibraryHandler names are covered by one LibraryHandlerCBP instance.
    i.addIntegrationProcessor(cl, new String[] {
      "org.apache.myfaces.view.facelets.compiler.TagLibraryConfig$LibraryHandler",
      "org.apache.myfaces.view.facelets.compiler.TagLibraryConfigUnmarshallerImpl$LibraryHandler"
    }, new LibraryHandlerCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.compiler.Compiler", new CompilerCBP());
    i.addIntegrationProcessor(cl, "org.jboss.as.jsf.injection.weld.WeldApplicationFactory", new WeldApplicationFactoryCBP());
    // Three tag library implementation class names share one TagLibraryImplCBP instance.
    i.addIntegrationProcessor(cl, new String[] {
      "org.apache.myfaces.view.facelets.compiler.TagLibraryConfig$TagLibraryImpl",
      "org.apache.myfaces.config.impl.digester.elements.facelets.FaceletTagLibraryImpl",
      "org.apache.myfaces.config.impl.element.facelets.FaceletTagLibraryImpl"
    }, new TagLibraryImplCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.compiler.TagLibraryConfig", new TagLibraryConfigCBP());

    // Both resource loader class names map to the same RootExternalContextResourceLoaderCBP
    // instance.
    i.addIntegrationProcessor(cl, new String[] {
        "org.apache.myfaces.resource.RootExternalContextResourceLoader",
        "org.apache.myfaces.shared.resource.ExternalContextResourceLoader"
    }, new RootExternalContextResourceLoaderCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.config.DefaultFacesConfigurationProvider", new DefaultFacesConfigurationProviderCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.spi.impl.DefaultFacesConfigurationProviderFactory", new DefaultFacesConfigurationProviderFactoryCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.flow.cdi.DefaultCDIFacesFlowProvider", new DefaultCDIFacesFlowProviderCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.flow.cdi.FlowBuilderCDIExtension", new FlowBuilderCDIExtensionCBP());
    i.addIntegrationProcessor(cl, "org.apache.myfaces.view.facelets.FaceletViewDeclarationLanguage", new FaceletViewDeclarationLanguageCBP());
    // The default provider and the TomEE and WebSphere faces-config resource providers share one
    // processor instance.
    i.addIntegrationProcessor(cl, new String[] {
        "org.apache.myfaces.config.DefaultFacesConfigResourceProvider",
        "org.apache.tomee.myfaces.TomEEFacesConfigResourceProvider",
        "com.ibm.ws.jsf.config.resource.WASFacesConfigResourceProvider"
    }, new DefaultFacesConfigResourceProviderCBP());

    // OpenWebBeans and the CDI enabler each get separate processors for their application factory
    // and their application class.
    i.addIntegrationProcessor(cl, "org.apache.webbeans.jsf.OwbApplicationFactory", new OwbApplicationFactoryCBP());
    i.addIntegrationProcessor(cl, "org.apache.webbeans.jsf.OwbApplication", new OwbApplicationCBP());
    i.addIntegrationProcessor(cl, "com.oracle.cdi_enabler.CdiApplicationFactory", new CdiEnablerApplicationFactoryCBP());
    i.addIntegrationProcessor(cl, "com.oracle.cdi_enabler.CdiApplication", new CdiEnablerApplicationCBP());

    // Reads the flag from JRebel configuration; the ExternalSpecifications processor is registered
    // only when the flag is true.
    if (ConfigurationFactory.getInstance().getBoolean("rebel.enable_test_hacks")){
      i.addIntegrationProcessor(cl, "org.apache.myfaces.util.ExternalSpecifications", new ExternalSpecificationsCBP());
    }

  }

  /**
   * True when cl finds AnnotationConfigurator, whether it defines the class itself or a parent
   * loader does; a missing class gives false. The MyFaces 2 check is made against the plugin's
   * own loader.
   */
  private static boolean hasMyFaces2(ClassLoader cl) {
    try {
      // loadClass finds the class but does not initialize it, so the check runs no MyFaces static
      // initializers.
      cl.loadClass("org.apache.myfaces.config.annotation.AnnotationConfigurator");
      return true;
    } catch (ClassNotFoundException e) {
      // Only ClassNotFoundException is turned into false; any other error thrown while loading
      // propagates to preinit.
      return false;
    }
  }

  /**
   * Looks the classes up as resources through crs instead of loading them; the cl argument is not
   * used. Returns true if at least one of LifecycleImpl, OwbApplication or WeldApplicationFactory
   * is found, and false when all three lookups return null.
   */
  public boolean checkDependencies(final ClassLoader cl, final ClassResourceSource crs) {
    return
        crs.getClassResource("org.apache.myfaces.lifecycle.LifecycleImpl") != null
     || crs.getClassResource("org.apache.webbeans.jsf.OwbApplication") != null
     || crs.getClassResource("org.jboss.as.jsf.injection.weld.WeldApplicationFactory") != null;
  }

  /**
   * No author is given, so null is returned.
   */
  public String getAuthor() {
    return null;
  }

  public String getDescription() {
    // The description is returned as an HTML list-item fragment, not as plain text.
    return "<li>Reloads JSF configuration and reconfigures managed beans.</li>";
  }

  public String getId() {
    // Fixed identifier string that stays the same across calls.
    return "myfaces_plugin";
  }

  public String getName() {
    return "MyFaces plugin";
  }

  public String getWebsite() {
    // No website is given, so null is returned.
    return null;
  }

}
