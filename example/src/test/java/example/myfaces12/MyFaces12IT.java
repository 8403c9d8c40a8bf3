/*
 * Runs the example built for MyFaces 1.2, whose pages are served at .jsf, and checks that the 1.x
 * configurator and the managed bean builder processors ran. It also checks that a changed greeting
 * in faces-config.xml reaches the session bean, and that a session started after a reload follows
 * the next change, using the helper ReloadIT provides.
 */
package example.myfaces12;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import example.ExampleServer;
import example.ReloadIT;

public class MyFaces12IT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void facesConfigChangeReloadsTheSessionBeanOnMyFaces12() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      assertTrue(server.get("/index.jsf").contains("Hello from MyFaces 1.2"));
      String log = server.log();
      // On this version the 1.x configurator processor runs, in place of the FacesConfiguratorCBP
      // that ActivationIT expects for MyFaces 2.
      assertTrue(log, log.contains("org.apache.myfaces.config.FacesConfigurator processed by Faces1ConfiguratorCBP"));
      assertTrue(log, log.contains("org.apache.myfaces.config.ManagedBeanBuilder processed by ManagedBeanBuilderCBP"));
      assertFalse(log, log.contains("failed on class"));

      server.edit("WEB-INF/faces-config.xml", "Hello from MyFaces 1.2", "Changed on MyFaces 1.2");
      String index = server.get("/index.jsf");
      assertTrue(index, index.contains("Changed on MyFaces 1.2"));
      // Uses the .jsf page and this build's greeting, which the helper replaces with "Changed
      // again".
      ReloadIT.assertASessionStartedAfterAReloadGetsTheNextChange(server, "/index.jsf", "Changed on MyFaces 1.2");
    }
  }
}
