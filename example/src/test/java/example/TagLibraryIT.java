/*
 * Checks that changes to the example facelet tag library take effect without a restart. The
 * changes are a tag added to the taglib file, an edited tag source, and a tag renamed away and
 * then back. The page helper writes a page that uses one library tag and passes the page's own
 * file name as its name attribute.
 */
package example;

import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TagLibraryIT {

  private static final String TAGLIB = "WEB-INF/example.taglib.xml";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The tag sources print their name attribute, so a page named bye.xhtml renders "Bye tag says
   * bye.xhtml".
   */
  private static void page(ExampleServer server, String name, String tag) throws Exception {
    Files.write(server.webapp.resolve(name), ("<html xmlns:h=\"http://xmlns.jcp.org/jsf/html\" xmlns:ex=\"http://example.org/tags\">"
        + "<h:body><ex:" + tag + " name=\"" + name + "\"/></h:body></html>").getBytes());
  }

  @Test
  public void newTagAndChangedTagSourceAreInForceOnTheNextRequest() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      assertTrue(server.get("/index.xhtml").contains("Hello tag says index"));

      // The tag's source file and its page are written before the taglib edit, whose wait covers
      // all of them.
      Files.write(server.webapp.resolve("WEB-INF/tags/bye.xhtml"), ("<ui:composition xmlns:ui=\"http://xmlns.jcp.org/jsf/facelets\">"
          + "Bye tag says #{name}</ui:composition>").getBytes());
      page(server, "bye.xhtml", "bye");
      // Appends the new tag just before the library's closing element.
      server.edit(TAGLIB, "</facelet-taglib>", "<tag><tag-name>bye</tag-name><source>tags/bye.xhtml</source></tag></facelet-taglib>");
      String bye = server.get("/bye.xhtml");
      assertTrue(bye, bye.contains("Bye tag says bye.xhtml"));
      assertTrue(server.log().contains("Reloading tag library"));

      server.edit("WEB-INF/tags/hello.xhtml", "Hello tag says", "Hello tag now says");
      String index = server.get("/index.xhtml");
      assertTrue(index, index.contains("Hello tag now says index"));
    }
  }

  @Test
  public void removedTagFailsAsMyFacesFailsAndPuttingItBackRendersAgain() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      server.get("/index.xhtml");

      // After the rename the library has no tag named hello, so a new page that uses hello fails
      // with MyFaces' own error.
      server.edit(TAGLIB, "<tag-name>hello</tag-name>", "<tag-name>hallo</tag-name>");
      // The page is new, so it is compiled against the renamed library.
      page(server, "uses.xhtml", "hello");
      String broken = server.get("/uses.xhtml");
      assertTrue(broken, broken.contains("no tag was defined for name: hello"));

      server.edit(TAGLIB, "<tag-name>hallo</tag-name>", "<tag-name>hello</tag-name>");
      String uses = server.get("/uses.xhtml");
      // Renaming the tag back makes the same page render without a restart.
      assertTrue(uses, uses.contains("Hello tag says uses.xhtml"));
    }
  }
}
