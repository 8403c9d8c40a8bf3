/*
 * Checks that processing a flow CDI extension adds a findFlowDefinition observer. The observer's
 * parameter must carry @Observes, and it must record each flow definition producer once even when
 * the same event arrives twice.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.enterprise.event.Observes;
import javax.enterprise.inject.spi.AnnotatedMember;
import javax.enterprise.inject.spi.ProcessProducer;
import javax.enterprise.inject.spi.Producer;

import org.junit.Test;
import org.zeroturnaround.jrebel.myfaces.iface.JrCDIFlowExtension;

public class FlowBuilderCDIExtensionCBPTest {

  @SuppressWarnings("unchecked")
  private static <T> T proxy(Class<T> type, Object... answers) {
    // Each proxy answers by method name from its answers array; for the member that means true for
    // isAnnotationPresent and the toString method as its Java member, for the event the member and
    // the producer, and null for everything else.
    return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (p, m, args) -> {
      switch (m.getName()) {
        case "isAnnotationPresent": return answers[0];
        case "getJavaMember": return answers[1];
        case "getAnnotatedMember": return answers[0];
        case "getProducer": return answers[1];
        default: return null;
      }
    });
  }

  @Test
  public void addedObserverKeepsEachFlowDefinitionProducerOnce() throws Exception {
    String name = NoObserverExtension.class.getName();
    // The processed bytes are defined by a loader of their own, since this test's loader has
    // already defined the unprocessed class.
    byte[] processed = new FlowBuilderCDIExtensionCBP().process(getClass().getClassLoader(), name, RuntimeConfigCBPTest.classBytes(name));
    Class<?> extension = new RuntimeConfigCBPTest.ProcessedClassLoader(name, processed).loadClass(name);

    Method observer = extension.getDeclaredMethod("findFlowDefinition", ProcessProducer.class);
    assertTrue(observer.getParameterAnnotations()[0][0] instanceof Observes);

    Object instance = extension.getDeclaredConstructor().newInstance();
    Producer<?> producer = proxy(Producer.class);
    AnnotatedMember<?> member = proxy(AnnotatedMember.class, true, Object.class.getMethod("toString"));
    ProcessProducer<?, ?> event = proxy(ProcessProducer.class, member, producer);
    observer.setAccessible(true);
    observer.invoke(instance, event);
    // The second call with the same event must not add the producer again.
    observer.invoke(instance, event);

    assertEquals(1, ((JrCDIFlowExtension) instance).getFlowProcessProducers().size());
    assertSame(producer, ((JrCDIFlowExtension) instance).getFlowProcessProducers().iterator().next());
  }
}
