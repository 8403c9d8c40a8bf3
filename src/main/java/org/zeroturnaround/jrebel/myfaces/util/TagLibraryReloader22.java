package org.zeroturnaround.jrebel.myfaces.util;

import java.util.List;

import org.apache.myfaces.config.element.facelets.FaceletTagLibrary;
import org.apache.myfaces.view.facelets.compiler.TagLibraryConfig;
import org.apache.myfaces.view.facelets.compiler.TagLibraryConfigUnmarshallerImpl;
import org.zeroturnaround.javarebel.integration.util.ReflectionUtil;

/**
 * Recreates the tag libraries of the facelets compiler whose *.taglib.xml changed (MyFaces 2.2+,
 * where a taglib.xml is read into a FaceletTagLibrary and TagLibraryConfig makes the library from
 * that).
 */
public class TagLibraryReloader22 extends TagLibraryReloader {

  private final Object externalContext;

  TagLibraryReloader22(Object facesContext, Object externalContext) {
    super(facesContext);
    this.externalContext = externalContext;
  }

  /**
   * The library made from a FaceletTagLibrary takes over what that one remembered.
   */
  public static void initTaglib(Object taglib, FaceletTagLibrary from) {
    if (taglib instanceof SourceAwareTagLibrary && from instanceof SourceAwareTagLibrary) {
      SourceAwareTagLibrary lib = (SourceAwareTagLibrary) taglib;
      SourceAwareTagLibrary source = (SourceAwareTagLibrary) from;
      lib.setSource(source.getSource());
      lib.setLastModified(source.getLastModified());
      lib.setTaglibCreationContext(source.getTaglibCreationContext());
    }
  }

  /**
   * The contexts are of the Faces API that the compiler uses, javax or jakarta.
   */
  public static void reload(List<Object> libraries, Object facesContext, Object externalContext) {
    reload(libraries, new TagLibraryReloader22(facesContext, externalContext));
  }

  @Override
  Object recreate(SourceAwareTagLibrary lib) {
    Object read = ReflectionUtil.invokeStaticByArgs(TagLibraryConfigUnmarshallerImpl.class, "create", new Object[] { externalContext, lib.getSource() });
    return ReflectionUtil.invokeStaticByArgs(TagLibraryConfig.class, "create", new Object[] { facesContext, read });
  }

}
