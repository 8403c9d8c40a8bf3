package org.zeroturnaround.jrebel.myfaces.util;

import java.net.MalformedURLException;
import java.net.URL;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.ServletIntegrationFactory;

/**
 * Keeps, per thread, the context of the tag library being created, so the libraries created in it
 * can remember it and resolve tag sources against its location.
 */
public class TagLibraryUtil {

  private static final ThreadLocal<TaglibCreationContext> current = new ThreadLocal<TaglibCreationContext>();

  public static void enterCreateTaglib(String location) {
    current.set(new TaglibCreationContext(location));
  }

  public static void exitCreateTaglib() {
    current.remove();
  }

  /**
   * @return the context of the tag library being created on this thread, or null
   */
  public static TaglibCreationContext getTaglibCreationContext() {
    return current.get();
  }

  /**
   * Resolves a tag source path against the web location of the tag library being created, through
   * the servlet context's rebel.xml web links.
   *
   * @return the source URL, or null to let MyFaces resolve it against the library's URL
   */
  public static URL getTagURL(String path) {
    TaglibCreationContext ctx = current.get();
    if (ctx == null || ctx.getLocation() == null || FacesContext.getCurrentInstance() == null) {
      return null;
    }
    String webPath = FaceletUtil.getFaceletPath(null, path, ctx.getLocation());
    if (webPath == null || !webPath.startsWith("/")) {
      return null;
    }
    ExternalContext ec = FacesContext.getCurrentInstance().getExternalContext();
    try {
      if (ec.getContext() instanceof RebelServletContext) {
        return ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) ec.getContext(), webPath);
      }
      return ec.getResource(webPath);
    } catch (MalformedURLException e) {
      return null;
    }
  }

}
