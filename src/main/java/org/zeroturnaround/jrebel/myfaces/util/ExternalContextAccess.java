package org.zeroturnaround.jrebel.myfaces.util;

import jakarta.faces.context.ExternalContext;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;

import org.apache.myfaces.config.RuntimeConfig;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadableRuntimeConfig;

/**
 * Access to the ExternalContext of either the jakarta or the javax Faces API.
 *
 */
public abstract class ExternalContextAccess<T> {

  /**
   * The wrapped context, typed by whichever Faces API subclass was chosen.
   */
  T currentContext;

  /**
   * Calling getContext here makes a wrong-typed or missing-API context fail during construction,
   * inside lookupFacesContextAccess, rather than at first use.
   */
  private ExternalContextAccess(T currentContext) {
    this.currentContext = currentContext;
    // this checks errors, and switches to the javax one if necessary
    getContext();
  }

  /**
   * Jakarta is tried first. A missing jakarta class or a non-jakarta object falls back to javax.
   * An object that fits neither API makes the javax cast throw to the caller.
   */
  public static ExternalContextAccess< ? > lookupFacesContextAccess(Object facesContext) {
    try {
      return new JakartaExternalContextAccess(facesContext);
    } catch (NoClassDefFoundError e) {
      return new JavaxExternalContextAccess(facesContext);
    } catch (ClassCastException e) {
      return new JavaxExternalContextAccess(facesContext);
    }
  }

  public T getExternalContext() {
    return currentContext;
  }

  abstract URL getResource(String string) throws MalformedURLException;

  abstract String getRealPath(String string);

  abstract Object getContext();

  abstract Map<String, Object> getApplicationMap();

  /**
   * Invoked reflectively because the wrapped context's type varies. The returned config must
   * implement ReloadableRuntimeConfig.
   */
  public ReloadableRuntimeConfig getRuntimeConfig() {
    return (ReloadableRuntimeConfig) ReflectionUtil.invokeStaticByArgs(RuntimeConfig.class,
        "getCurrentInstance", new Object[]{currentContext});
  }

  static class JavaxExternalContextAccess extends ExternalContextAccess<javax.faces.context.ExternalContext> {

    public JavaxExternalContextAccess(Object externalContext) {
      super((javax.faces.context.ExternalContext)externalContext);
    }

    @Override
    public URL getResource(String string) throws MalformedURLException {
      return currentContext.getResource(string);
    }

    @Override
    public String getRealPath(String string) {
      return currentContext.getRealPath(string);
    }

    @Override
    public Object getContext() {
      return currentContext.getContext();
    }

    @Override
    public Map<String, Object> getApplicationMap() {
      return currentContext.getApplicationMap();
    }
  }

  static class JakartaExternalContextAccess extends ExternalContextAccess<ExternalContext> {

    public JakartaExternalContextAccess(Object facesContext) {
      super((ExternalContext) facesContext);
    }

    @Override
    public URL getResource(String string) throws MalformedURLException {
      return currentContext.getResource(string);
    }

    @Override
    public String getRealPath(String string) {
      return currentContext.getRealPath(string);
    }

    @Override
    public Object getContext() {
      return currentContext.getContext();
    }

    @Override
    public Map<String, Object> getApplicationMap() {
      return currentContext.getApplicationMap();
    }
  }

}
