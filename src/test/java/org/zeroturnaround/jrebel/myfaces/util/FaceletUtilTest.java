/*
 * Checks how FaceletUtil.getFaceletPath resolves an include path against the path the page was
 * requested under.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import static org.junit.Assert.assertEquals;

import java.net.URL;

import org.junit.Test;

public class FaceletUtilTest {

  @Test
  public void relativePathsResolveAgainstTheOriginalPath() throws Exception {
    URL src = new URL("file:/webapp/sub/part.xhtml");
    // "part.xhtml" relative to "/sub/page.xhtml" lands in the same directory, "/sub".
    assertEquals("/sub/part.xhtml", FaceletUtil.getFaceletPath(src, "part.xhtml", "/sub/page.xhtml"));
    // a path recorded by a nested include
    assertEquals("/sub/nested/inner.xhtml", FaceletUtil.getFaceletPath(src, "nested/inner.xhtml", "/sub/page.xhtml/../part.xhtml"));
    // An absolute path is kept as given.
    assertEquals("/top.xhtml", FaceletUtil.getFaceletPath(src, "/top.xhtml", "/sub/page.xhtml"));
    // With no original path, the path comes back unchanged.
    assertEquals("part.xhtml", FaceletUtil.getFaceletPath(src, "part.xhtml", null));
  }
}
