package org.zeroturnaround.jrebel.myfaces.iface;

/**
 * Cleanup of the DefaultFacesConfigProvider.
 */
public interface JrDefaultFacesConfigurationProvider {

  /**
   * Called by the instrumented factory every time this provider is obtained.
   */
  void clear();

}
