/*
 * javax CDI counterpart of AnnotatedFlowJakartaUtil: builds producer keys and produces flow
 * definitions from the producers held by the MyFaces flow CDI extension. getFlows looks up the
 * extension bean, calls each producer with a fresh creational context and returns the non-null
 * flows, between MonitorUtil enter and exit calls on MYFACES_FLOWS_KEY.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.Bean;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.ProcessProducer;
import javax.enterprise.inject.spi.Producer;
import javax.faces.flow.Flow;

import org.apache.myfaces.flow.cdi.FlowBuilderCDIExtension;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.myfaces.iface.JrCDIFlowExtension;

public class AnnotatedFlowUtil {
  /**
   * Monitor key shared by both getFlows variants, so the javax and Jakarta paths mark the same
   * activity.
   */
  public static final String MYFACES_FLOWS_KEY = "myfaces-flows";
  private static final Logger log = LoggerFactory.getLogger("MyFaces");

  /**
   * @param pr ProcessProducer
   * @return Key used to uniquely identify a ProcessProducer
   */
  public static String getUniqueKey(final ProcessProducer<?, ?> pr) {
    // Method members use toGenericString, which includes return and parameter types; a field falls
    // back to the declaring class's toString joined directly to its name.
    if (pr.getAnnotatedMember().getJavaMember() instanceof Method)
      return ((Method) pr.getAnnotatedMember().getJavaMember()).toGenericString();
    return pr.getAnnotatedMember().getDeclaringType().getJavaClass() + pr.getAnnotatedMember().getJavaMember().getName();
  }
  public static Iterator<Object> getFlows(final BeanManager beanManager) {
    try {
      MonitorUtil.enter(MYFACES_FLOWS_KEY);
      try {
        Collection<?> producers = new ArrayList<Object>();
        // With no matching extension bean, resolve returns null and the flow list stays empty.
        final Bean<?> extensionImpl = beanManager.resolve(beanManager.getBeans(FlowBuilderCDIExtension.class));
        if (extensionImpl != null) {
          // A ClassCastException results if the extension instance does not implement
          // JrCDIFlowExtension.
          final JrCDIFlowExtension cdiFlowExtension = (JrCDIFlowExtension) beanManager.getReference(extensionImpl, FlowBuilderCDIExtension.class, beanManager.createCreationalContext(extensionImpl));
          producers = cdiFlowExtension.getFlowProcessProducers();
        }
        final List<Object> flows = new ArrayList<Object>(producers.size());
        for (Object prd : producers) {
          @SuppressWarnings("unchecked")
          final Producer<Flow> producer = (Producer<Flow>) prd;
          CreationalContext<Flow> creationalContext = beanManager.createCreationalContext(null);
          Object flow = producer.produce(creationalContext);
          // Null products are skipped, so the logged count covers only flows actually produced.
          if (flow != null) flows.add(flow);
        }

        log.info("produced " + flows.size() + " CDI flow definitions");
        return flows.iterator();
      } finally {
        // Runs on success and failure alike, keeping enter and exit paired.
        MonitorUtil.exit(MYFACES_FLOWS_KEY);
      }
    } catch (RuntimeException e) {
      // Logged and rethrown; checked exceptions are not caught here.
      log.error(e);
      throw e;
    }
  }
}
