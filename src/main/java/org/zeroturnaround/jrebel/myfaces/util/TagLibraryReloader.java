package org.zeroturnaround.jrebel.myfaces.util;

import java.net.URL;
import java.util.List;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.javarebel.support.URLResource;

/**
 * Recreates the tag libraries of the facelets compiler whose *.taglib.xml changed (MyFaces before
 * 2.2, where TagLibraryConfig.create(FacesContext, URL), or create(URL) in early 2.0 and 2.1
 * releases, reads a taglib.xml into a library).
 */
public class TagLibraryReloader {

  private static final Logger log = LoggerFactory.getLogger("MyFaces");

  /**
   * The current FacesContext, of the Faces API that the compiler uses.
   */
  final Object facesContext;

  TagLibraryReloader(Object facesContext) {
    this.facesContext = facesContext;
  }

  /**
   * Remembers where the library was read from, when, and in which creation context.
   */
  public static void initTaglib(Object taglib, URL source) {
    if (taglib instanceof SourceAwareTagLibrary && source != null) {
      SourceAwareTagLibrary lib = (SourceAwareTagLibrary) taglib;
      lib.setSource(source);
      lib.setLastModified(new URLResource(source).lastModified());
      lib.setTaglibCreationContext(TagLibraryUtil.getTaglibCreationContext());
    }
  }

  /**
   * Called by the compiler before each compile: each library whose source changed since it was
   * read is created again and takes its place in the list.
   */
  public static void reload(List<Object> libraries, Object facesContext) {
    reload(libraries, new TagLibraryReloader(facesContext));
  }

  static void reload(List<Object> libraries, TagLibraryReloader reloader) {
    synchronized (libraries) {
      for (int i = 0; i < libraries.size(); i++) {
        if (!(libraries.get(i) instanceof SourceAwareTagLibrary)) {
          continue;
        }
        SourceAwareTagLibrary lib = (SourceAwareTagLibrary) libraries.get(i);
        if (lib.getSource() == null || new URLResource(lib.getSource()).lastModified() <= lib.getLastModified()) {
          continue;
        }
        log.info("Reloading tag library {}", lib.getSource());
        TaglibCreationContext ctx = lib.getTaglibCreationContext();
        TagLibraryUtil.enterCreateTaglib(ctx == null ? null : ctx.getLocation());
        try {
          libraries.set(i, reloader.recreate(lib));
        } finally {
          TagLibraryUtil.exitCreateTaglib();
        }
      }
    }
  }

  /**
   * @return a new library read from the source of the given one
   */
  Object recreate(SourceAwareTagLibrary lib) {
    Class<?> config;
    try {
      config = Class.forName("org.apache.myfaces.view.facelets.compiler.TagLibraryConfig", true, lib.getClass().getClassLoader());
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
    Object[] args;
    try {
      config.getMethod("create", URL.class);
      args = new Object[] { lib.getSource() };
    } catch (NoSuchMethodException e) {
      args = new Object[] { facesContext, lib.getSource() };
    }
    return ReflectionUtil.invokeStaticByArgs(config, "create", args);
  }

}
