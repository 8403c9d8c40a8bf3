package org.zeroturnaround.jrebel.myfaces.iface;

import org.apache.myfaces.config.element.ManagedBean;

/**
 * Added to the RuntimeConfig class to throttle reload checks.
 */
public interface ReloadableRuntimeConfig {

  /**
   * @return false while reload checks are held back
   */
  boolean shouldReload();

  /**
   * Implemented by RuntimeConfig itself.
   */
  ManagedBean getManagedBean(String name);

}
