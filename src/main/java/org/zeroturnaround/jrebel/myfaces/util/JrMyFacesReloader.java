/*
 * Decides when MyFaces should reload its configuration under JRebel, and sets up the file
 * monitoring that this decision reads. A static probe checks once whether annotation reloading can
 * work. isReloadNecessary then combines the runtime config's own flag with the dirty state of a
 * per-servlet-context FileMonitorAdapter kept by MyFacesFileMonitorHolder. Context registration,
 * flow XML discovery, annotation scans and the rebel-mapped location helpers all feed that same
 * monitor through startMonitoringFile, addMonitoredDir or addMonitoredFile. Each application map
 * holds one reloader instance, which remembers the flow XMLs it has already registered.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.annotation.Annotation;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.myfaces.config.RuntimeConfig;
import org.apache.myfaces.config.annotation.AnnotationConfigurator;
import org.apache.myfaces.config.annotation.DefaultAnnotationProvider;
import org.apache.myfaces.spi.AnnotationProvider;
import org.apache.myfaces.spi.FacesConfigurationProvider;
import org.apache.myfaces.spi.FacesConfigurationProviderFactory;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.RebelSource;
import org.zeroturnaround.javarebel.RebelXmlIntegrationFactory;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.monitor.FileMonitorAdapter;
import org.zeroturnaround.javarebel.integration.util.MiscUtil;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.myfaces.MyFacesFileMonitorHolder;
import org.zeroturnaround.javarebel.support.ResourceUtils;
import org.zeroturnaround.jrebel.myfaces.iface.CheckableAnnotationProvider;
import org.zeroturnaround.jrebel.myfaces.iface.FlowConfigXmlScanner;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadableRuntimeConfig;

public class JrMyFacesReloader extends JrMyFaces1Reloader {

  private static final Logger LOG = LoggerFactory.getLogger("MyFaces");

  /**
   * Computed once at class load; when false, isReloadNecessary always returns false.
   */
  private static final boolean reloadEnabled;

  static {
    boolean reload = true;
    try {
      // Find out if MyFaces version 2.0.0 - 2.0.2. If so, annotation reloading is not supported.
      AnnotationConfigurator.class.getConstructor().newInstance();
    } catch (Exception e) {
      LOG.warnEcho("Myfaces 2.0.0 - 2.0.2 Annotation reloading is not supported!");
      // The probe fails, and disables annotation reloading, if the public no-arg constructor is
      // missing or throws.
      reload = false;
    }
    reloadEnabled = reload;
  }

  /**
   * The checks short-circuit in order: the config must be a ReloadableRuntimeConfig, its
   * shouldReload must be true, and only then is the file monitor asked through isDirty. Reflection
   * is used because ctx is typed as Object.
   */
  public static boolean isReloadNecessary(Object ctx) {
    if (!reloadEnabled) return false;

    // ctx is an ExternalContext of either Faces API
    Object runtimeConfig = ReflectionUtil.invokeStaticByArgs(RuntimeConfig.class, "getCurrentInstance", new Object[] {ctx});
    boolean triggerReload = (runtimeConfig instanceof ReloadableRuntimeConfig)
        && ((ReloadableRuntimeConfig) runtimeConfig).shouldReload()
        && isDirty(ctx);
    if (triggerReload) {
      LOG.info("Triggered MyFaces reload!");
    }
    return triggerReload;
  }

  public volatile long jrlastUpdate = 0;

  /**
   * URLs already handed to the monitor, guarded by synchronizing on the set itself so a file is
   * registered at most once.
   */
  private final Set<URL> flowXmls = new HashSet<URL>();

  /**
   * Needs a current FacesContext on the calling thread. It asks the configured provider for flow
   * config XMLs, but only when that provider implements FlowConfigXmlScanner.
   */
  public void discoverFlowXmls() {

    ExternalContext ectx = FacesContext.getCurrentInstance().getExternalContext();

    StopWatch sw = LOG.createStopWatch("MyFacesReloader#checkFlowXmls");

    try {

      FacesConfigurationProvider provider = FacesConfigurationProviderFactory.getFacesConfigurationProviderFactory(ectx)
          .getFacesConfigurationProvider(ectx);

      if (provider instanceof FlowConfigXmlScanner) {
        FlowConfigXmlScanner scanner = (FlowConfigXmlScanner) provider;
        // The scan result is copied into a fresh set because registerFlowXmls removes entries from
        // its argument.
        registerFlowXmls(new HashSet<URL>(scanner.scanFlowConfigXmls(ectx)), ectx);
      }

    } catch (NoClassDefFoundError e) {
      // These classes are not available in MyFaces versions < 2.0.3
      LOG.warn("FacesConfigurationProviderFactory not available in MyFaces <2.0.3", e);
    } finally {
      // Runs in finally, so the stopwatch is also stopped when the factory classes are absent.
      sw.stop();
    }
  }

  /**
   * @param newFlowXmls  all detected Flow configuration XML files
   * @param ectx external context of the current MyFaces instance
   */
  private void registerFlowXmls(Set<URL> newFlowXmls, ExternalContext ectx) {
    synchronized (flowXmls) {
      // Example: flowXmls holds {a} and the scan finds {a, b}; newFlowXmls becomes {b}, flowXmls
      // becomes {a, b}, and only b gets monitored.
      newFlowXmls.removeAll(flowXmls);
      flowXmls.addAll(newFlowXmls);
    }

    // Monitoring starts outside the lock; only the set update needs mutual exclusion.
    if (!newFlowXmls.isEmpty()) {
      LOG.trace("found new flow config xmls: " + newFlowXmls);
      for (URL url : newFlowXmls) {
        // TODO: handle file in JAR!
        if (ResourceUtils.isFileURL(url)) {
          startMonitoringFile(ectx, ResourceUtils.getFile(url));
        }
      }
    }
  }

  /**
   * Starts monitoring the web application behind the given ExternalContext,
   * if its context is a RebelServletContext that is not monitored yet.
   *
   * @param ctx the MyFaces ExternalContext
   */
  public static void registerExternalContext(Object ctx) {
    Object o = ExternalContextAccess.lookupFacesContextAccess(ctx).getContext();
    if (!(o instanceof RebelServletContext)) return;
    RebelServletContext sc = (RebelServletContext) o;

    // There is one monitor per servlet context, so an existing one means this context is already
    // registered.
    if (MyFacesFileMonitorHolder.get(sc) != null) {
      return;
    }

    File root = getRoot(sc);
    LOG.info("MyFaces application root resolved to: {}", root);
    if (root == null) {
      return;
    }

    // A null result from the rebel.xml lookup and the WebLogic fallback means exploded mode;
    // otherwise the mapped sources are monitored.
    RebelSource[] rebelClassPathSources = getRebelClassPathSources(root, ctx);
    if (rebelClassPathSources == null) {
      handleExplodedMode(sc);
    } else {
      handlePackagedMode(sc, rebelClassPathSources);
    }
  }

  /**
   * Falls back to the WebLogic lookup only when rebel.xml gives no sources; a
   * MalformedURLException there leaves null, which sends the caller to exploded mode.
   */
  private static RebelSource[] getRebelClassPathSources(File root, Object ctx) {
    RebelSource[] rebelClassPathSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(root);
    if (rebelClassPathSources == null) {
      try {
        rebelClassPathSources = DefaultAnnotationProviderUtil.tryToFindSourcesForWeblogic(ExternalContextAccess.lookupFacesContextAccess(ctx));
      } catch (MalformedURLException e) {
        //ignore
      }
    }
    return rebelClassPathSources;
  }

  /**
   * Returns the root web application path from ServletContext object,
   * or null if it cannot be resolved.
   */
  private static File getRoot(RebelServletContext sc) {
    // The transparent real path is tried first; a resource URL is used only when it is a file:
    // URL.
    String rootPath = ServletIntegrationFactory.getInstance().getTransparentRealPath(sc, "/");
    if (rootPath != null) {
      return new File(rootPath);
    }
    try {
      URL rootUrl = ServletIntegrationFactory.getInstance().getTransparentResource(sc, "/");
      if (rootUrl != null && ResourceUtils.isFileURL(rootUrl)) {
        return ResourceUtils.getFile(rootUrl);
      }
    } catch (MalformedURLException e) {
      //ignore
    }

    LOG.warn("Root path translation failed for servlet context: {}", sc);
    return null;
  }

  /**
   * Uses the plain getRealPath and does nothing unless it names an existing directory, which is
   * then monitored recursively.
   */
  private static void handleExplodedMode(RebelServletContext sc) {
    String rootPath = sc.getRealPath("/");
    if (rootPath == null || !new File(rootPath).isDirectory()) return;
    addMonitoredDir(sc, new File(rootPath));
  }

  /**
   * We're running in packaged mode (.war, .ear). Monitors the rebel.xml class path sources
   * and the rebel sources of the servlet context.
   */
  private static void handlePackagedMode(RebelServletContext sc, RebelSource[] rebelClassPathSources) {

    // The caller guarantees the class path sources are non-null; the servlet context's own sources
    // may be null and are then skipped.
    monitorRebelSources(sc, rebelClassPathSources);

    RebelSource[] rebelSources = ServletIntegrationFactory.getInstance().getRebelSources(sc);
    if (rebelSources != null) {
      monitorRebelSources(sc, rebelSources);
    }
  }

  private static void monitorRebelSources(RebelServletContext sc, RebelSource[] rebelSources) {
    for (RebelSource rs : rebelSources) {
      addMonitoredDir(sc, rs.getDir());
    }
  }

  /**
   * Does nothing when the context is not a RebelServletContext. Directories are watched
   * recursively and single files individually, and either path creates the context's monitor on
   * first use.
   */
  public static void startMonitoringFile(Object ctx, File fileOrDir) {
    RebelServletContext sc = getRebelServletContext(ctx);
    if (sc == null) {
      return;
    }

    if (fileOrDir.isDirectory()) {
      addMonitoredDir(sc, fileOrDir);
    } else {
      addMonitoredFile(sc, fileOrDir);
    }

  }

  private static void addMonitoredFile(RebelServletContext ctx, File file) {
    FileMonitorAdapter fm = MyFacesFileMonitorHolder.getOrCreate(ctx);
    LOG.info("Monitoring file '" + file + "'.");
    fm.addFile(file);
  }

  private static RebelServletContext getRebelServletContext(Object ctx) {
    Object o = ExternalContextAccess.lookupFacesContextAccess(ctx).getContext();
    if (!(o instanceof RebelServletContext)) {
      return null;
    }
    return (RebelServletContext) o;
  }

  private static void addMonitoredDir(RebelServletContext ctx, File dir) {
    FileMonitorAdapter fm = MyFacesFileMonitorHolder.getOrCreate(ctx);
    LOG.info("monitoring directory '" + dir + "'.");
    fm.addRecursiveDir(dir);
  }

  //TODO !!fm may be null for RebelServletContext but context instanceof RebelServletContext is not always true!
  private static boolean isDirty(Object ctx) {
    Object o = ExternalContextAccess.lookupFacesContextAccess(ctx).getContext();
    if (!(o instanceof RebelServletContext)) {
      return true;
    }
    RebelServletContext sc = (RebelServletContext) o;
    LOG.info("isDirty sc: {}", MiscUtil.identityToString(sc));
    FileMonitorAdapter fm = MyFacesFileMonitorHolder.get(sc);
    LOG.info("FM: {}", fm);
    return fm == null || fm.isDirty();
  }

  /**
   * Prefers the thread context class loader and falls back to the loader of the given class.
   */
  private static ClassLoader getClassLoader(Class<?> clazz) {

    ClassLoader loader = MiscUtil.getContextClassLoader();
    if (loader == null) {
      loader = clazz.getClassLoader();
    }
    return loader;
  }

  /**
   * Scans the rebel source directories seen by the provider's class loader and merges the loaded
   * classes into target under every annotation type they carry that is listed in
   * annotationClasses. defaultProvider must be a DefaultAnnotationProvider. Nothing happens when
   * there are no rebel sources.
   */
  public static void rebelAnnotationScanWas(
      final ExternalContext ctx,
      final AnnotationProvider provider,
      final AnnotationProvider defaultProvider,
      final Map<Class<? extends Annotation>, Set<Class<?>>> target,
      final Set<Class<? extends Annotation>> annotationClasses
  ) {
    RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(getClassLoader(provider.getClass()));

    if (rebelSources == null) return;
    try {
      Collection<Class<?>> classes = new ArrayList<Class<?>>();
      for (RebelSource rebelSource : rebelSources) {
        // Each source directory is monitored before it is scanned, so later edits there mark the
        // context dirty.
        startMonitoringFile(ctx, rebelSource.getDir());
        getRebelClasses(rebelSource.getDir(), rebelSource.getDir().getAbsolutePath(), classes, getClassLoader(provider.getClass()), (DefaultAnnotationProvider) defaultProvider);
      }

      for (Class<?> clazz : classes) {
        Annotation[] annotations = clazz.getAnnotations();
        for (Annotation ann : annotations) {
          Class<? extends Annotation> annType = ann.annotationType();
          if (annotationClasses.contains(annType)) {
            Set<Class<?>> set = target.get(annType);
            // A missing or empty set is replaced by a new one; a non-empty set already in target
            // is added to in place.
            if (set == null || set.isEmpty()) {
              set = new HashSet<Class<?>>();
              target.put(annType, set);
            }
            set.add(clazz);
          }
        }
      }
    } catch (Exception e) {
      // Any exception ends the whole scan, and target keeps whatever was merged before it.
      LOG.error(null, e);
    }
  }

  /**
   * Looks for rebel.xml class path sources mapped from the given jar, monitors their directories,
   * and appends the matching classes to the caller's list.
   */
  public static void scanJarFile(final Object ctx, final File file, final List<Class<?>> classes, final DefaultAnnotationProvider provider) {
    StopWatch sw = LOG.createStopWatch("MyFacesReloader.scanJar");
    try {
      RebelSource[] rebelSources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(file);
      if (rebelSources != null) {
        for (RebelSource rebelSource : rebelSources) {
          startMonitoringFile(ctx, rebelSource.getDir());
          getRebelClasses(rebelSource.getDir(), rebelSource.getDir().getAbsolutePath(), classes, getClassLoader(provider.getClass()), provider);
        }
      }
    } catch (Exception e) {
      LOG.error(null, e);
    } finally {
      // The null check keeps a missing stopwatch from hiding the outcome of the scan.
      if (sw != null) sw.stop();
    }
  }

  /**
   * Walks dir recursively; root stays the absolute path of the top directory so that class names
   * can be derived from relative paths.
   */
  private static void getRebelClasses(final File dir, final String root, final Collection<Class<?>> classes,
                                      final ClassLoader cl, DefaultAnnotationProvider provider) throws Exception {
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      if (f.isDirectory()) {
        getRebelClasses(f, root, classes, cl, provider);
      } else if (f.getName().endsWith(".class")) {
        FileInputStream fis = new FileInputStream(f);
        DataInputStream in = new DataInputStream(fis);
        try {
          // The provider must implement CheckableAnnotationProvider, and only an exact
          // Boolean.TRUE result leads to loading the class.
          final Object contains = ((CheckableAnnotationProvider) provider)._jrAnnotationCheck(in);
          if (Boolean.TRUE.equals(contains)) {
            Class<?> clazz = null;
            try {
              String name = f.getAbsolutePath();
              // Example: root "/p/classes" and file "/p/classes/com/x/Bean.class"; the substring
              // drops root plus its separator and the 6-character ".class", giving "com/x/Bean",
              // and then "com.x.Bean". Both separator kinds are replaced.
              name = name.substring(root.length() + 1, name.length() - 6).replace('/', '.').replace('\\', '.');
              clazz = cl.loadClass(name);
            } catch (NoClassDefFoundError e) {
              // ignore
            } catch (Exception e) {
              LOG.info(e.getMessage(), e);
            }
            // A class that fails to load is skipped: NoClassDefFoundError silently, other
            // exceptions with an info log.
            if (clazz != null) {
              classes.add(clazz);
            }
          }
        } finally {
          // Closing the DataInputStream also closes the underlying FileInputStream.
          in.close();
        }
      }
    }
  }

  /**
   * Delegates to the two-argument overload with false.
   */
  public static void reloadBeans(Object externalContext) {
    reloadBeans(externalContext, false);
  }

  /**
   * Synchronized on the class so that concurrent first calls store a single instance under the
   * class-name key in the application map.
   */
  public static synchronized JrMyFacesReloader getReloader(Object ctx) {
    Map<String, Object> map = ExternalContextAccess.lookupFacesContextAccess(ctx).getApplicationMap();
    JrMyFacesReloader reloader = (JrMyFacesReloader) map.get(JrMyFacesReloader.class.getName());
    if (reloader == null) {
      reloader = new JrMyFacesReloader();
      map.put(JrMyFacesReloader.class.getName(), reloader);
    }
    return reloader;
  }

  /**
   * For each file: URL, monitors every rebel source directory whose absolute path is a prefix of
   * the file's path, then the file itself. When allRebelSources is null, only the file is
   * monitored; non-file URLs are skipped.
   */
  public static void startMonitoringRebelMappedLocations(Object ctx, RebelSource[] allRebelSources, Collection<URL> nonTransparentURLs) {
    for (URL rebelMappedURL : nonTransparentURLs) {
      if (ResourceUtils.isFileURL(rebelMappedURL)) {
        File facesConfigFile = ResourceUtils.getFile(rebelMappedURL);
        String facesConfigPath = facesConfigFile.getAbsolutePath();
        if (allRebelSources != null) {
          for (RebelSource rebelSource : allRebelSources) {
            if (facesConfigPath.startsWith(rebelSource.getDir().getAbsolutePath())) {
              startMonitoringFile(ctx, rebelSource.getDir());
            }
          }
        }
        startMonitoringFile(ctx, facesConfigFile);
      }
    }
  }

  /**
   * Only jar URLs are handled: the enclosing jar file URL is extracted, its rebel.xml class path
   * sources are looked up, and their directories are monitored. A null collection returns at once.
   */
  public static void startMonitoringRebelMappedLocations(Object ctx, Collection<URL> transparentURLs) {
    if (transparentURLs == null) {
      return;
    }

    for (URL originalURL : transparentURLs) {
      if (ResourceUtils.isJarURL(originalURL)) {
        URL jarUrl = ResourceUtils.extractJarFileURL(originalURL);
        RebelSource[] sources = RebelXmlIntegrationFactory.getInstance().getRebelClassPathSources(jarUrl);
        if (sources != null) {
          for (RebelSource source : sources) {
            startMonitoringFile(ctx, source.getDir());
          }
        }
      }
    }
  }

}
