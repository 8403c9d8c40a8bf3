package org.zeroturnaround.jrebel.myfaces.iface;

import javax.faces.context.FacesContext;

import org.apache.myfaces.config.element.ManagedBean;

/**
 * Added to the ManagedBeanBuilder class to initialise an existing bean again.
 */
public interface ReloadingManagedBeanBuilder {

  /**
   * Sets the managed properties, map or list entries of the configuration on the bean.
   */
  void reloadBean(FacesContext ctx, Object bean, ManagedBean beanConfiguration);

}
