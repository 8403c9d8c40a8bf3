/*
 * Keeps, per runtime config, the managed bean instances passed to addBean with their bean names,
 * and on reload hands each instance with its current bean configuration to the builder's
 * reloadBean. addBean fills the maps; reloadBeans reads them.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.faces.context.FacesContext;

import org.apache.myfaces.config.ManagedBeanBuilder;
import org.apache.myfaces.config.element.ManagedBean;
import org.zeroturnaround.javarebel.integration.util.WeakIdentityHashMap;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadableRuntimeConfig;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadingManagedBeanBuilder;

public class JrMyFaces1Reloader {

  public static void reloadBeans1(Object externalContext) {
    // Passes true, so the bean reload runs whether or not a configuration reload is active.
    reloadBeans(externalContext, true);
  }

  /**
   * Synchronized wrappers of WeakIdentityHashMap: for each runtime config, a map from bean
   * instance to bean name.
   */
  private static final Map<ReloadableRuntimeConfig, Map<Object, String>> appBeanMap = Collections.synchronizedMap(new WeakIdentityHashMap<ReloadableRuntimeConfig,Map<Object,String>>());
  
  protected static void reloadBeans(Object externalContext, final boolean faces1) {
    // Without faces1, beans are reloaded only while FacesConfiguratorUtil reports a reload.
    if (FacesConfiguratorUtil.isReloading() || faces1) {
      ExternalContextAccess<?> context = ExternalContextAccess.lookupFacesContextAccess(externalContext);
      final ReloadableRuntimeConfig runtimeConfig = context.getRuntimeConfig();
      ManagedBeanBuilder builder = new ManagedBeanBuilder();
      // Proceeds only when ManagedBeanBuilder implements ReloadingManagedBeanBuilder; otherwise
      // the call does nothing.
      if (builder instanceof ReloadingManagedBeanBuilder) {
        Map<Object, String> beanMap = appBeanMap.get(runtimeConfig);
        if (beanMap != null) {
          synchronized (beanMap) { 
            // Iterating a synchronized map needs its lock; the entries are also copied so the loop
            // works on a fixed snapshot.
            Set<Map.Entry<Object,String>> set = new HashSet<Map.Entry<Object,String>>(beanMap.entrySet());
            for (Map.Entry<Object, String> e : set) {
              ManagedBean beanConfiguration = runtimeConfig.getManagedBean(e.getValue());
              // A bean whose name no longer has a configuration is skipped and left as is.
              if (beanConfiguration != null) {
                ((ReloadingManagedBeanBuilder)builder).reloadBean(FacesContext.getCurrentInstance(), e.getKey(), beanConfiguration);
              }
            }
          }
        }
      }
    }
  }

  public static void addBean(Object externalContext, Object bean, String name) {
    ExternalContextAccess<?> context = ExternalContextAccess.lookupFacesContextAccess(externalContext);
    ReloadableRuntimeConfig runtimeConfig = context.getRuntimeConfig();
    Map<Object, String> beanMap = null;
    // Get-or-create under the outer lock so two threads cannot each install a separate map for the
    // same config.
    synchronized (appBeanMap) { 
      beanMap = appBeanMap.get(runtimeConfig);
      if (beanMap == null) {
        beanMap = Collections.synchronizedMap(new WeakIdentityHashMap<Object,String>());
        appBeanMap.put(runtimeConfig, beanMap);
      }
    }
    // Recording the same instance again replaces its name.
    beanMap.put(bean, name);
  }
  
}
