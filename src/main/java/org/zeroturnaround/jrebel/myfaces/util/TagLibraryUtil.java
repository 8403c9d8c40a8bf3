package org.zeroturnaround.jrebel.myfaces.util;

import java.net.MalformedURLException;
import java.net.URL;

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
   * @param externalContext the current ExternalContext of either Faces API, or null
   * @return the source URL, or null to let MyFaces resolve it against the library's URL
   */
  public static URL getTagURL(Object externalContext, String path) {
    TaglibCreationContext ctx = current.get();
    if (ctx == null || ctx.getLocation() == null || externalContext == null) {
      return null;
    }
    String webPath = FaceletUtil.getFaceletPath(null, path, ctx.getLocation());
    if (webPath == null || !webPath.startsWith("/")) {
      return null;
    }
    Object context = ExternalContextAccess.lookupFacesContextAccess(externalContext).getContext();
    try {
      if (context instanceof RebelServletContext) {
        return ServletIntegrationFactory.getInstance().getTransparentResource((RebelServletContext) context, webPath);
      }
    } catch (MalformedURLException e) {
      return null;
    }
    return null;
  }

}
