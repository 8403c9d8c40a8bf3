package org.zeroturnaround.jrebel.myfaces.iface;

/**
 * Added to the MyFaces faces-config element class, so one type names it across MyFaces versions.
 */
public interface JrFacesConfig {

}
