package org.zeroturnaround.jrebel.myfaces.iface;

/**
 * Added to the AnnotationConfigurator class to build the annotation configuration from a context
 * of either Faces API.
 */
public interface JrAnnotationConfigurator {

  JrFacesConfig jrCreateFacesConfig(Object externalContext, boolean metadataComplete);

}
