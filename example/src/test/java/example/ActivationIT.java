/*
 * Starts the example once and checks the served pages and the process log. The checks confirm that
 * the plug-in activates, that its processors ran on the MyFaces 2 classes and on the servlet
 * context, and that none of them failed.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ActivationIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void pluginActivatesAndTheExampleServesItsConfiguration() throws Exception {
    // getRoot() is enough here because this class starts one server in its single test.
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      String index = server.get("/index.xhtml");
      // The greeting comes from the managed property set in faces-config.xml, so seeing it shows
      // the configuration was read.
      assertTrue(index, index.contains("Hello from faces-config.xml"));
      assertTrue(index, index.contains("href=\"/next.xhtml"));
      // served through the resource loaders whose look-ups the plug-in caches
      assertTrue(server.get("/javax.faces.resource/site.css.xhtml?ln=css").contains("font-weight: bold"));

      String log = server.log();
      assertTrue(log, log.contains("Plug-in myfaces_plugin activated"));
      // the MyFaces 2 branch
      assertTrue(log, log.contains("org.apache.myfaces.config.FacesConfigurator processed by FacesConfiguratorCBP"));
      assertTrue(log, log.contains("org.apache.webbeans.jsf.OwbApplicationFactory processed by OwbApplicationFactoryCBP"));
      assertTrue(log, log.contains("ContextHandler$StaticContext is a RebelServletContext"));
      assertTrue(log, log.contains("RootExternalContextResourceLoader processed by RootExternalContextResourceLoaderCBP"));
      assertFalse(log, log.contains("failed on class"));
      // The MyFaces 1.2 configurator processor must not run on this MyFaces 2 build; count returns
      // how many times the text occurs in the log.
      assertEquals(0, server.count("Faces1ConfiguratorCBP"));
    }
  }
}
