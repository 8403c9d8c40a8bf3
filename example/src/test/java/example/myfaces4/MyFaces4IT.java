/*
 * Runs the example built for MyFaces 4 and checks, on the served pages and in the log, that its
 * processors ran and that a changed navigation rule takes effect. It also checks that the
 * PreRenderCounter declared in faces-config.xml is called once per render even after a reload, and
 * that the tag library picks up a new tag and an edited tag source.
 */
package example.myfaces4;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.ExampleServer;

public class MyFaces4IT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void navigationRuleReloadsAndTheListenerIsCalledOncePerEvent() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      String index = server.get("/index.xhtml");
      assertTrue(index, index.contains("href=\"/next.xhtml"));
      // PreRenderCounter adds one to a request attribute on each call, so 1 means the listener is
      // subscribed once.
      assertTrue(index, index.contains("PreRenderViewEvent calls: 1"));
      String log = server.log();
      assertTrue(log, log.contains("org.apache.myfaces.config.FacesConfigurator processed by FacesConfiguratorCBP"));
      assertTrue(log, log.contains("ApplicationImplEventManager processed by ApplicationImplEventManagerCBP"));
      assertFalse(log, log.contains("failed on class"));

      server.edit("WEB-INF/faces-config.xml", "<to-view-id>/next.xhtml</to-view-id>", "<to-view-id>/other.xhtml</to-view-id>");
      index = server.get("/index.xhtml");
      assertTrue(index, index.contains("href=\"/other.xhtml"));
      // Still 1 after the reload, so configuring again has not left the listener subscribed twice.
      assertTrue(index, index.contains("PreRenderViewEvent calls: 1"));
      assertFalse(server.log(), server.log().contains("failed on class"));
    }
  }

  @Test
  public void tagLibraryRendersAndANewTagAndAChangedTagSourceAreInForceOnTheNextRequest() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      String index = server.get("/index.xhtml");
      assertTrue(index, index.contains("Hello tag says index"));

      Files.write(server.webapp.resolve("WEB-INF/tags/bye.xhtml"),
          "<ui:composition xmlns:ui=\"jakarta.faces.facelets\">Bye tag says #{name}</ui:composition>".getBytes());
      Files.write(server.webapp.resolve("bye.xhtml"), ("<html xmlns:h=\"jakarta.faces.html\" xmlns:ex=\"http://example.org/tags\">"
          + "<h:body><ex:bye name=\"bye\"/></h:body></html>").getBytes());
      // The tag source and the page are written first, so the edit's wait covers all three files.
      server.edit("WEB-INF/example.taglib.xml", "</facelet-taglib>", "<tag><tag-name>bye</tag-name><source>tags/bye.xhtml</source></tag></facelet-taglib>");
      String bye = server.get("/bye.xhtml");
      assertTrue(bye, bye.contains("Bye tag says bye"));

      // Editing only the tag's source file, not the taglib, must still change the output of the
      // unchanged index page.
      server.edit("WEB-INF/tags/hello.xhtml", "Hello tag says", "Hello tag now says");
      index = server.get("/index.xhtml");
      assertTrue(index, index.contains("Hello tag now says index"));
    }
  }
}
