/*
 * Turns the flow producers held by the MyFaces flow CDI extension into flow definitions through
 * the Jakarta CDI BeanManager, and builds string keys that identify a producer's member. getFlows
 * resolves the extension bean, asks it for its producers, calls each one and returns the non-null
 * results. All of this runs between MonitorUtil enter and exit calls on the key that
 * AnnotatedFlowUtil also uses.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import jakarta.enterprise.context.spi.CreationalContext;
import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import jakarta.enterprise.inject.spi.ProcessProducer;
import jakarta.enterprise.inject.spi.Producer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.faces.flow.Flow;

import org.apache.myfaces.flow.cdi.FlowBuilderCDIExtension;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.jrebel.myfaces.iface.JrCDIFlowExtension;

public class AnnotatedFlowJakartaUtil {
  private static final Logger log = LoggerFactory.getLogger("MyFaces");

  /**
   * @param pr ProcessProducer
   * @return Key used to uniquely identify a ProcessProducer
   */
  public static String getUniqueKey(final ProcessProducer<?, ?> pr) {
    // Methods are keyed by their generic signature, so overloads stay distinct; a field falls back
    // to the declaring class's toString plus its name, e.g. "class com.example.Flows" + "flow"
    // gives "class com.example.Flowsflow".
    if (pr.getAnnotatedMember().getJavaMember() instanceof Method)
      return ((Method) pr.getAnnotatedMember().getJavaMember()).toGenericString();
    return pr.getAnnotatedMember().getDeclaringType().getJavaClass() + pr.getAnnotatedMember().getJavaMember().getName();
  }

  /**
   * Produce CDI flows from the flow producers registered with the flow CDI extension
   *
   * @param beanManager BeanManager
   * @return Iterator of CDI flow definitions for given BeanManager
   */
  public static Iterator<Object> getFlows(final BeanManager beanManager) {
    try {
      // The matching exit is in the finally below, so the key is released even when the lookup or
      // a producer throws.
      MonitorUtil.enter(AnnotatedFlowUtil.MYFACES_FLOWS_KEY);
      try {
        Collection<?> producers = new ArrayList<Object>();
        // resolve yields null when no bean of the extension type exists; producers then stays
        // empty and an empty iterator is returned.
        final Bean<?> extensionImpl = beanManager.resolve(beanManager.getBeans(FlowBuilderCDIExtension.class));
        if (extensionImpl != null) {
          // The reference must also implement JrCDIFlowExtension, otherwise the ClassCastException
          // is logged and rethrown below.
          final JrCDIFlowExtension cdiFlowExtension = (JrCDIFlowExtension) beanManager.getReference(extensionImpl, FlowBuilderCDIExtension.class, beanManager.createCreationalContext(extensionImpl));
          producers = cdiFlowExtension.getFlowProcessProducers();
        }
        final List<Object> flows = new ArrayList<Object>(producers.size());
        for (Object prd : producers) {
          @SuppressWarnings("unchecked")
          final Producer<Flow> producer = (Producer<Flow>) prd;
          // Each producer gets its own creational context, created with no contextual bean.
          CreationalContext<Flow> creationalContext = beanManager.createCreationalContext(null);
          Object flow = producer.produce(creationalContext);
          if (flow != null) flows.add(flow);
        }

        log.info("produced " + flows.size() + " CDI flow definitions");
        // Every flow is produced before the monitor is exited; the caller only walks the finished
        // list.
        return flows.iterator();
      } finally {
        MonitorUtil.exit(AnnotatedFlowUtil.MYFACES_FLOWS_KEY);
      }
    } catch (RuntimeException e) {
      log.error(e);
      throw e;
    }
  }
}
