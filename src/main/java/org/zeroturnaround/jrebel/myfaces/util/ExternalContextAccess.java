/*
 * Wraps an external context from either the jakarta or the javax Faces API behind one type, so
 * callers need not know which API is loaded. The factory tries the jakarta subclass first. Its
 * cast, or the getContext call made during construction, throws NoClassDefFoundError when jakarta
 * classes are absent, or ClassCastException when the object is a javax one. In either case the
 * factory then builds the javax subclass, and each subclass forwards its calls to the wrapped
 * object.
 */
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

  T currentContext;

  /**
   * The field is set before getContext runs because the subclass override reads it; any error
   * thrown there escapes the constructor and lets the factory fall back.
   */
  private ExternalContextAccess(T currentContext) {
    this.currentContext = currentContext;
    // this checks errors, and switches to the javax one if necessary
    getContext();
  }

  /**
   * If the javax fallback fails as well, its cast error propagates to the caller uncaught.
   */
  public static ExternalContextAccess< ? > lookupFacesContextAccess(Object externalContext) {
    try {
      return new JakartaExternalContextAccess(externalContext);
    } catch (NoClassDefFoundError e) {
      return new JavaxExternalContextAccess(externalContext);
    } catch (ClassCastException e) {
      return new JavaxExternalContextAccess(externalContext);
    }
  }

  public T getExternalContext() {
    return currentContext;
  }

  abstract URL getResource(String path) throws MalformedURLException;

  abstract String getRealPath(String path);

  abstract Object getContext();

  abstract Map<String, Object> getApplicationMap();

  /**
   * Hands the wrapped context to RuntimeConfig.getCurrentInstance by reflection; the cast requires
   * the returned instance to implement ReloadableRuntimeConfig.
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
    public URL getResource(String path) throws MalformedURLException {
      return currentContext.getResource(path);
    }

    @Override
    public String getRealPath(String path) {
      return currentContext.getRealPath(path);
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

    public JakartaExternalContextAccess(Object externalContext) {
      super((ExternalContext) externalContext);
    }

    @Override
    public URL getResource(String path) throws MalformedURLException {
      return currentContext.getResource(path);
    }

    @Override
    public String getRealPath(String path) {
      return currentContext.getRealPath(path);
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
