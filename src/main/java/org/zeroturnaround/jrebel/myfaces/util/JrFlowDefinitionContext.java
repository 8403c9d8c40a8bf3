/*
 * Collects CDI producers that yield JSF Flow objects, registering each producer's declaring class
 * with the resource monitor when built, then runs every producer again on each produceFlows call
 * to build a new list of flows. It also serves as a CDI Context whose scope is a local marker
 * annotation; it never holds or creates instances and reports itself active.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.spi.Context;
import javax.enterprise.context.spi.Contextual;
import javax.enterprise.context.spi.CreationalContext;
import javax.enterprise.inject.spi.BeanManager;
import javax.enterprise.inject.spi.ProcessProducer;
import javax.faces.flow.Flow;

import org.apache.myfaces.shared.util.ClassUtils;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.monitor.MonitoredResourceManager;

public class JrFlowDefinitionContext implements Context {

  private static final Logger log = LoggerFactory.getLogger("MyFaces");

  private final List<ProcessProducer<?, Flow>> producers;

  private final BeanManager beanManager;

  public JrFlowDefinitionContext(List<ProcessProducer<?, Flow>> producers, BeanManager beanManager ) {
    this.producers = producers;
    this.beanManager = beanManager;
    // The context class loader is read once and registered alongside each producer's declaring
    // class.
    ClassLoader loader = ClassUtils.getContextClassLoader();
    for (ProcessProducer<?, Flow> beanProducer : producers) {
      Class<?> jClass = beanProducer.getAnnotatedMember().getDeclaringType().getJavaClass();
      MonitoredResourceManager.registerConf(jClass, loader);
    }
    log.debug(String.format("monitoring %d CDI flow producers", producers.size()));
  }

  /**
   * Calling this method is safe to do more than once.
   */
  public List<Flow> produceFlows() {
    // One creational context with no contextual is shared by every producer call in a single pass.
    CreationalContext<Flow> cc = beanManager.createCreationalContext( null );
    List<Flow> flows = new ArrayList<Flow>(producers.size());
    for (ProcessProducer<?, Flow> beanProducer : producers) {
      Flow flow = beanProducer.getProducer().produce(cc);
      // Null results are dropped, so three producers with one null result give a list of two
      // flows.
      if (flow != null) {
        flows.add(flow);
      }
    }
    log.debug(String.format("produced %d CDI flow definitions", flows.size()));
    return flows;
  }

  /**
   * @return a marker scope annotation
   */
  @Override
  public Class<? extends Annotation> getScope() {
    return Marker.class;
  }

  @Override
  public <T> T get(Contextual<T> contextual, CreationalContext<T> creationalContext) {
    // No instances are stored here, so both lookups return null rather than creating a bean.
    return null;
  }

  @Override
  public <T> T get(Contextual<T> contextual) {
    return null;
  }

  /**
   * Always returns <code>true</code>.
   */
  @Override
  public boolean isActive() {
    return true;
  }

  @Target(ElementType.TYPE)
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Marker {
  }

}
