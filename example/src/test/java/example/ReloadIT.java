/*
 * Drives the running example through edits of faces-config.xml and checks that each change is in
 * force on the next request. The changes are a changed navigation rule, a newly declared managed
 * bean, a changed managed property seen by old and new sessions, and a malformed file that fails
 * and then recovers. It also checks that requests made when nothing changed trigger no reload.
 * MyFaces12IT calls assertASessionStartedAfterAReloadGetsTheNextChange as well.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpClient;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ReloadIT {

  /**
   * This log line is counted to tell how many reloads happened.
   */
  private static final String RELOAD = "Triggered MyFaces reload!";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changedNavigationRuleAndNewBeanAreInForceOnTheNextRequest() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      assertTrue(server.get("/index.xhtml").contains("href=\"/next.xhtml"));

      server.edit("WEB-INF/faces-config.xml", "<to-view-id>/next.xhtml</to-view-id>", "<to-view-id>/contract.xhtml</to-view-id>");
      String index = server.get("/index.xhtml");
      assertTrue(index, index.contains("href=\"/contract.xhtml"));
      // Clock is an application-scoped CDI bean whose text begins this way, so its presence shows
      // CDI lookups still work after the reload.
      assertTrue("CDI beans resolve after a reload: " + index, index.contains("CDI bean since"));

      // The new page is written before the configuration edit, so both files are in place once the
      // edit's wait ends.
      Files.write(server.webapp.resolve("second.xhtml"),
          "<html xmlns:h=\"http://xmlns.jcp.org/jsf/html\"><h:body>#{second.message}</h:body></html>".getBytes());
      // Inserts the new bean just before the first navigation rule; the two leading spaces must
      // match the file, or edit throws because the text is not there.
      server.edit("WEB-INF/faces-config.xml", "  <navigation-rule>", "  <managed-bean>\n"
          + "    <managed-bean-name>second</managed-bean-name>\n"
          + "    <managed-bean-class>example.Greeter</managed-bean-class>\n"
          + "    <managed-bean-scope>request</managed-bean-scope>\n"
          + "    <managed-property><property-name>message</property-name><value>Second bean</value></managed-property>\n"
          + "  </managed-bean>\n  <navigation-rule>");
      String second = server.get("/second.xhtml");
      assertTrue(second, second.contains("Second bean"));

      // Taken after the last edit, so any later rise in the count could only come from files that
      // did not change.
      int reloads = server.count(RELOAD);
      server.get("/index.xhtml");
      // 300 ms is three times the 100 ms check interval that ExampleServer starts the JVM with.
      Thread.sleep(300);
      server.get("/index.xhtml");
      assertEquals("unchanged files trigger no reload", reloads, server.count(RELOAD));
      assertFalse(server.log(), server.log().contains("failed on class"));
    }
  }

  @Test
  public void sessionBeansBuiltBeforeTheChangeGetTheNewManagedProperty() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      assertTrue(server.get("/index.xhtml").contains("Hello from faces-config.xml"));

      // The greeting is the session bean's managed property; the session that already read the old
      // value must see the new one.
      server.edit("WEB-INF/faces-config.xml", "Hello from faces-config.xml", "Changed greeting");
      String index = server.get("/index.xhtml");
      assertTrue(index, index.contains("Changed greeting"));
      assertASessionStartedAfterAReloadGetsTheNextChange(server, "/index.xhtml", "Changed greeting");
    }
  }

  /** Opens the page in a second session, changes the managed property again and asks both sessions. */
  public static void assertASessionStartedAfterAReloadGetsTheNextChange(ExampleServer server, String page, String message) throws Exception {
    // A new cookie jar, so this client opens its session only after the first reload.
    HttpClient second = server.newSession();
    assertTrue(server.get(second, page).contains(message));
    server.edit("WEB-INF/faces-config.xml", message, "Changed again");
    assertTrue(server.get(page).contains("Changed again"));
    // This session's bean was built after the first reload and must still follow the second
    // change.
    String started = server.get(second, page);
    assertTrue("a session started after a reload: " + started, started.contains("Changed again"));
  }

  @Test
  public void malformedFacesConfigFailsAsMyFacesReportsItAndTheFixReloads() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      server.get("/index.xhtml");

      // Breaks a closing tag, so parsing fails and the page shows the XML parser's error.
      server.edit("WEB-INF/faces-config.xml", "</managed-bean-class>", "</managed-bean-clas>");
      String broken = server.get("/index.xhtml");
      assertTrue(broken, broken.contains("must be terminated by the matching end-tag"));

      // Restoring the tag must reload the configuration without a restart.
      server.edit("WEB-INF/faces-config.xml", "</managed-bean-clas>", "</managed-bean-class>");
      String index = server.get("/index.xhtml");
      assertTrue(index, index.contains("Hello from faces-config.xml"));
    }
  }
}
