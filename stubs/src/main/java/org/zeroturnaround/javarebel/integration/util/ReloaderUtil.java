package org.zeroturnaround.javarebel.integration.util;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Stand-in for the agent SDK: a class is reloadable when its class file lies in a class path
 * directory of a rebel.xml that its loader sees.
 */
public class ReloaderUtil {

  public static Collection<Class<?>> getReloadableClasses(Collection<Class<?>> classes) {
    List<Class<?>> result = new ArrayList<Class<?>>();
    for (Class<?> klass : classes) {
      if (isReloadable(klass)) {
        result.add(klass);
      }
    }
    return result;
  }

  private static boolean isReloadable(Class<?> klass) {
    ClassLoader loader = klass.getClassLoader();
    if (loader == null) {
      return false;
    }
    URL classFile = loader.getResource(klass.getName().replace('.', '/') + ".class");
    RebelSource[] sources = IntegrationFactory.getInstance().getRebelSources(loader);
    if (!ResourceUtils.isFileURL(classFile) || sources == null) {
      return false;
    }
    String path = ResourceUtils.getFile(classFile).getAbsolutePath();
    for (RebelSource source : sources) {
      if (path.startsWith(source.getDir().getAbsolutePath() + File.separator)) {
        return true;
      }
    }
    return false;
  }
}
