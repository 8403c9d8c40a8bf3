/*
 * Checks that TagLibraryReloader recreates a changed library through whichever
 * TagLibraryConfig.create form its loader offers. Each pass builds, in a fresh class pool, a
 * TagLibraryConfig and a library class processed by TagLibraryImplCBP. The library is marked as
 * stale and reloaded. The new list entry then reveals which create form ran.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.Loader;
import org.zeroturnaround.jrebel.myfaces.cbp.facelet.TagLibraryImplCBP;

public class TagLibraryReloaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Early MyFaces 2.0 and 2.1 releases have TagLibraryConfig.create(URL) alone, later ones
   * create(FacesContext, URL): a changed library is created again by the form its loader has.
   */
  @Test
  public void changedLibraryIsCreatedAgainByTheCreateFormOfItsTagLibraryConfig() throws Exception {
    URL source = tmp.newFile("my.taglib.xml").toURI().toURL();
    // The URL form returns the URL and the two-argument form returns the context, so the result
    // tells which one reload called.
    for (String create : new String[] { "create(java.net.URL url) { return url; }", "create(Object context, java.net.URL url) { return context; }" }) {
      ClassPool cp = new ClassPool(true);
      // The exact MyFaces name is needed because recreate finds the class with Class.forName
      // through the library's own loader.
      CtClass config = cp.makeClass("org.apache.myfaces.view.facelets.compiler.TagLibraryConfig");
      config.addMethod(CtNewMethod.make("public static Object " + create, config));
      CtClass library = cp.makeClass("example.TagLibraryImpl");
      new TagLibraryImplCBP().process(cp, null, library);
      Loader loader = new Loader(getClass().getClassLoader(), cp);
      // Delegating this package makes SourceAwareTagLibrary and TagLibraryReloader the test's own
      // classes, so the cast and the instanceof checks in reload match.
      loader.delegateLoadingOf(SourceAwareTagLibrary.class.getPackage().getName() + ".");

      SourceAwareTagLibrary lib = (SourceAwareTagLibrary) loader.loadClass("example.TagLibraryImpl").getDeclaredConstructor().newInstance();
      TagLibraryReloader.initTaglib(lib, source);
      // A time of 0 is older than the file's, so reload treats the library as changed.
      lib.setLastModified(0);
      List<Object> libraries = new ArrayList<Object>();
      libraries.add(lib);
      // recreate tries create(URL) first and falls back to create(context, URL) only when that
      // method is missing.
      TagLibraryReloader.reload(libraries, "faces context");
      assertEquals(create, create.contains("context") ? "faces context" : source, libraries.get(0));
    }
  }
}
