package org.zeroturnaround.jrebel.myfaces.util;

import java.io.IOException;
import java.util.List;

import javax.faces.context.FacesContext;

import org.apache.myfaces.config.element.facelets.FaceletTagLibrary;
import org.apache.myfaces.view.facelets.compiler.TagLibraryConfig;
import org.apache.myfaces.view.facelets.compiler.TagLibraryConfigUnmarshallerImpl;

/**
 * Recreates the tag libraries of the facelets compiler whose *.taglib.xml changed (MyFaces 2.2+,
 * where a taglib.xml is read into a FaceletTagLibrary and TagLibraryConfig makes the library from
 * that).
 */
public class TagLibraryrReloader22 extends TagLibraryrReloader {

  /**
   * The library made from a FaceletTagLibrary takes over what that one remembered.
   */
  public static void initTaglib(Object taglib, FaceletTagLibrary from) {
    if (taglib instanceof SourceAwareTagLibrary && from instanceof SourceAwareTagLibrary) {
      SourceAwareTagLibrary lib = (SourceAwareTagLibrary) taglib;
      SourceAwareTagLibrary source = (SourceAwareTagLibrary) from;
      lib.setSouce(source.getSouce());
      lib.setLastModified(source.getLastModified());
      lib.setTaglibCreationContext(source.getTaglibCreationContext());
    }
  }

  public static void reload(List<Object> libraries) {
    reload(libraries, new TagLibraryrReloader22());
  }

  @Override
  Object recreate(SourceAwareTagLibrary lib) {
    FacesContext facesContext = FacesContext.getCurrentInstance();
    try {
      FaceletTagLibrary read = TagLibraryConfigUnmarshallerImpl.create(facesContext.getExternalContext(), lib.getSouce());
      return TagLibraryConfig.create(facesContext, read);
    } catch (IOException e) {
      throw new IllegalStateException("Could not read " + lib.getSouce(), e);
    }
  }

}
