/*
 * Loads the MyFaces 4 event manager and its EventInfo inner class through a loader that rewrites
 * their bytecode with the two processors, then subscribes proxy listeners to it directly, with no
 * server running. It checks that during a reload a second subscription is not added, while outside
 * a reload every subscription is added. Reflection reaches the subscribe method and the private
 * globalListeners map.
 */
package example.myfaces4;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.zeroturnaround.jrebel.myfaces.cbp.ApplicationImplEventManagerCBP;
import org.zeroturnaround.jrebel.myfaces.cbp.ApplicationImplEventManagerEventInfoCBP;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;

/**
 * The MyFaces 4 event manager as the two processors rewrite it, subscribed to during a reload and
 * outside one. The jakarta types are looked up by name, since every profile compiles the tests.
 */
public class EventManagerIT {

  static final String MANAGER = "org.apache.myfaces.application.ApplicationImplEventManager";
  static final String EVENT_INFO = MANAGER + "$EventInfo";

  /** @return a new listener; all are of one proxy class */
  static Object listener(Class<?> listenerType) {
    // Each proxy uses identity for equals and its identity hash for hashCode, returns true from
    // isListenerForSource and null from any other method.
    return Proxy.newProxyInstance(listenerType.getClassLoader(), new Class<?>[] { listenerType },
        (proxy, method, args) -> method.getName().equals("equals") ? proxy == args[0]
            : method.getName().equals("hashCode") ? System.identityHashCode(proxy)
            : method.getName().equals("isListenerForSource") ? Boolean.TRUE : null);
  }

  static byte[] bytes(String name) throws Exception {
    // The binary name is turned into a class file path; the $ of an inner class stays as it is,
    // which matches the class file's name.
    try (InputStream in = EventManagerIT.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
      return in.readAllBytes();
    }
  }

  /** Defines the two processed classes and leaves the rest to its parent. */
  static class ProcessedLoader extends ClassLoader {
    ProcessedLoader() {
      super(EventManagerIT.class.getClassLoader());
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
      synchronized (getClassLoadingLock(name)) {
        // Every other name goes to the parent, so the rewritten manager links against the parent's
        // jakarta types and against the same FacesConfiguratorUtil the test calls.
        if (!name.equals(MANAGER) && !name.equals(EVENT_INFO)) {
          return super.loadClass(name, resolve);
        }
        // A repeated request returns the class already defined, because defining the same name
        // twice in one loader throws LinkageError.
        Class<?> c = findLoadedClass(name);
        if (c == null) {
          try {
            // Each processor gets the parent loader and the unchanged bytes, and returns the
            // rewritten bytes that are defined here.
            byte[] processed = name.equals(MANAGER)
                ? new ApplicationImplEventManagerCBP().process(getParent(), name, bytes(name))
                : new ApplicationImplEventManagerEventInfoCBP().process(getParent(), name, bytes(name));
            c = defineClass(name, processed, 0, processed.length);
          } catch (Exception e) {
            // Any failure to read or rewrite the class is reported as class not found, with the
            // cause attached.
            throw new ClassNotFoundException(name, e);
          }
        }
        return c;
      }
    }
  }

  @Test
  public void listenerEqualToOneSubscribedIsNotAddedAgainDuringAReload() throws Exception {
    Class<?> listenerType = Class.forName("jakarta.faces.event.SystemEventListener");
    Class<?> event = Class.forName("jakarta.faces.event.PreRenderViewEvent");
    // Only the manager is asked for; EventInfo is resolved through this same loader when the
    // manager first refers to it.
    Class<?> managerClass = new ProcessedLoader().loadClass(MANAGER);
    Object manager = managerClass.getDeclaredConstructor().newInstance();
    Method subscribe = managerClass.getMethod("subscribeToEvent", Class.class, listenerType);
    Field field = managerClass.getDeclaredField("globalListeners");
    field.setAccessible(true);

    subscribe.invoke(manager, event, listener(listenerType));
    // enterReload and exitReload put the second subscription inside a reload; finally turns the
    // reload state off even if the call throws.
    FacesConfiguratorUtil.enterReload();
    try {
      subscribe.invoke(manager, event, listener(listenerType));
    } finally {
      FacesConfiguratorUtil.exitReload();
    }
    // globalListeners maps each event class to its list of listeners; this list is checked again
    // after the third subscription.
    List<?> listeners = (List<?>) ((Map<?, ?>) field.get(manager)).get(event);
    assertEquals(1, listeners.size());

    // The third subscription, made outside a reload, brings the count to two.
    subscribe.invoke(manager, event, listener(listenerType));
    assertEquals("outside a reload every subscription is added", 2, listeners.size());
  }
}
