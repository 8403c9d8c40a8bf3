/*
 * Collects the compiled classes under rebel.xml source directories that a faces annotation
 * provider should consider, and keeps results between scans. getRebelClasses finds the sources for
 * /WEB-INF/classes by resource URL, then by a rebel.xml inside a jar, then by real file path, and
 * walks each source directory recursively. Each class file's bytes are first passed to the
 * provider's _jrAnnotationCheck, and only files it accepts are loaded through the given class
 * loader. cacheScanResults merges later scans with the first scan's non-reloadable classes per
 * class loader.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.myfaces.iface.CheckableAnnotationProvider;

public class DefaultAnnotationProviderUtil {

  private static final FilenameFilter filter = new FilenameFilter() {
    public boolean accept(File dir, String name) {
      return name.endsWith(".class") || dir.isDirectory();
    }
  };

  private static final Logger log = LoggerFactory.getLogger("MyFaces");

  public static Set<Class<?>> getRebelClasses(Object externalContext, ClassLoader classLoader, CheckableAnnotationProvider annofilter) {
    Set<Class<?>> results = new HashSet<Class<?>>();
    try {
      ExternalContextAccess<?> context = ExternalContextAccess.lookupFacesContextAccess(externalContext);

      URL url = context.getResource("/WEB-INF/classes");
      RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
      // A null result means no sources for that URL and triggers the next lookup strategy.
      if (sources == null) {
        sources = tryToFindSourcesForWeblogic(context);
      }
      if (sources == null) {
        sources = tryToFindSourcesForVirgo(context);
      }
  
      // If all three lookups fail, the empty set is returned.
      if (sources != null) {
        for (int i = 0; i < sources.length; i++) {
          scan(sources[i], sources[i].getDir(), classLoader, annofilter, results);
  
        }
      }
      return results;
    } catch (MalformedURLException ex) {
      log.error("Unable to scan rebel paths: ", ex);
      return results;
    }
  }

  private static RebelSource[] tryToFindSourcesForVirgo(ExternalContextAccess<?> context) throws MalformedURLException {
    try {
      String realPath = context.getRealPath("/WEB-INF/classes/rebel.xml");
      if (realPath == null) {
        return null;
      }
      // Backslashes become slashes so a Windows path forms a valid file URI.
      String uri = "file:" + realPath.replace('\\','/');
      URL url = ResourceUtils.toURI(uri).toURL();
      return RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(url);
    } catch (URISyntaxException ex) {
      return null;
    }    
  }

  public static RebelSource[] tryToFindSourcesForWeblogic(ExternalContextAccess<?> context) throws MalformedURLException {
    URL url = context.getResource("/WEB-INF/classes/rebel.xml");
    // Only a rebel.xml served from inside a jar is handled here; anything else returns null.
    if (url == null || !ResourceUtils.isJarURL(url)) {
      return null;
    }

    // Sources are resolved against the jar file's own URL, not the entry inside it.
    URL jarUrl = ResourceUtils.extractJarFileURL(url);
    return RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarUrl);
  }

  private static void scan(RebelSource source, File dir, ClassLoader classLoader, CheckableAnnotationProvider annofilter, Set<Class<?>> results) {

    // listFiles gives null when dir cannot be listed, which ends this branch.
    File[] files = dir.listFiles(filter);
    if (files == null) return;
    for (int i = 0; i < files.length; i++) {
      if (files[i].isFile() && files[i].getName().endsWith(".class")) {
        try {
          // Relative to the source root, not the current subdirectory, so nested files keep their
          // package path: root /app/classes/ and file /app/classes/com/x/Foo.class give
          // "com/x/Foo.class".
          String relativeClassPath = source.getDir().toURI().relativize(files[i].toURI()).getPath();
          if (source.acceptPath(relativeClassPath)) {
            if (couldContainAnnotation(annofilter, files[i])) {
              // Dropping the six characters of ".class" and turning slashes into dots gives
              // "com.x.Foo".
              String className = relativeClassPath.substring(0, relativeClassPath.length() - 6);
              className = className.replace('/', '.');
              results.add(classLoader.loadClass(className));
            }
          }
        } catch (NoClassDefFoundError e) {
          // ignore
        } catch (Exception e) {
          // The error is logged and scanning moves on to the next file; errors other than
          // NoClassDefFoundError propagate.
          log.error("Error loading class", e);
        }
      } else if (files[i].isDirectory()) {
        scan(source, files[i], classLoader, annofilter, results);
      }
    }
  }

  private static boolean couldContainAnnotation(CheckableAnnotationProvider annofilter, File file) {
    DataInputStream in = null;
    try {
      in = new DataInputStream(new FileInputStream(file));
      return annofilter._jrAnnotationCheck(in);
    } catch (IOException e) {
      // An unreadable file counts as a candidate, so it is still loaded rather than left out.
      return true;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }
  }

  /**
   * The first call for a class loader caches the scanned classes minus reloadable ones as a weak
   * set; later calls add cached classes into the passed collection in place, and this method does
   * not update an existing entry. Example: first scan {A, B} with B reloadable caches {A}; a later
   * scan {B, C} becomes {B, C, A}.
   */
  public static void cacheScanResults(Map<ClassLoader, Collection<Class<?>>> cache, ClassLoader cl, Collection<Class<?>> classes) {
    Collection<Class<?>> c = cache.get(cl);
    if (c == null) {
      c = new HashSet<Class<?>>(classes);
      c.removeAll(ReloaderUtil.getReloadableClasses(classes));
      c = WeakUtil.createWeakHashSet(c);
      cache.put(cl, c);
    } else {
      // Copied so removeAll does not shrink the cached set itself.
      c = new HashSet<Class<?>>(c);
      c.removeAll(classes);
      classes.addAll(c);
    }
  }

}
