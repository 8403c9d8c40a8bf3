package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the agent SDK's integration registry: keeps the processors that plug-ins register
 * by class name, and answers class path questions through the rebel.xml files a loader sees.
 */
public class Integration {

  private static final Logger log = LoggerFactory.getInstance();

  private final Map<String, List<Registration>> processors = new ConcurrentHashMap<String, List<Registration>>();

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    List<Registration> list = processors.get(className);
    if (list == null) {
      list = new CopyOnWriteArrayList<Registration>();
      processors.put(className, list);
    }
    list.add(new Registration(cl, processor));
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /**
   * Registers the processor for the class in whatever class loader defines it.
   */
  public void addIntegrationProcessor(String className, ClassBytecodeProcessor processor) {
    addIntegrationProcessor(null, className, processor);
  }

  /**
   * @return the processors registered for the class when the given loader defines it: those
   *         registered with no loader, or with that loader or one of its parents
   */
  public List<ClassBytecodeProcessor> getProcessors(ClassLoader definingLoader, String className) {
    List<ClassBytecodeProcessor> result = new ArrayList<ClassBytecodeProcessor>();
    List<Registration> list = processors.get(className);
    if (list != null) {
      for (Registration r : list) {
        if (r.loader == null || sees(definingLoader, r.loader)) {
          result.add(r.processor);
        }
      }
    }
    return result;
  }

  private static boolean sees(ClassLoader loader, ClassLoader ancestor) {
    for (ClassLoader l = loader; l != null; l = l.getParent()) {
      if (l == ancestor) {
        return true;
      }
    }
    return false;
  }

  /**
   * @return the class path directories of the rebel.xml files the loader sees, or null when there
   *         are none
   */
  public RebelSource[] getRebelSources(ClassLoader cl) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    try {
      for (URL rebelXml : Collections.list(cl.getResources("rebel.xml"))) {
        RebelSource[] sources = RebelXmlIntegrationFactory.classPathSources(RebelXmlIntegrationFactory.read(rebelXml));
        if (sources != null) {
          Collections.addAll(result, sources);
        }
      }
    } catch (IOException e) {
      log.error("Could not list rebel.xml of {}", cl, e);
    }
    return result.isEmpty() ? null : result.toArray(new RebelSource[result.size()]);
  }

  /**
   * @return the resource found in the loader's rebel.xml class path directories, then the ones the
   *         loader itself finds
   */
  public Enumeration<URL> getTransparentResources(ClassLoader cl, String name) throws IOException {
    List<URL> result = new ArrayList<URL>();
    RebelSource[] sources = getRebelSources(cl);
    if (sources != null) {
      for (RebelSource source : sources) {
        File file = new File(source.getDir(), name);
        if (file.exists() && source.acceptPath(name)) {
          result.add(file.toURI().toURL());
        }
      }
    }
    for (URL url : Collections.list(cl.getResources(name))) {
      if (!result.contains(url)) {
        result.add(url);
      }
    }
    return Collections.enumeration(result);
  }

  private static class Registration {
    final ClassLoader loader;
    final ClassBytecodeProcessor processor;

    Registration(ClassLoader loader, ClassBytecodeProcessor processor) {
      this.loader = loader;
      this.processor = processor;
    }
  }
}
