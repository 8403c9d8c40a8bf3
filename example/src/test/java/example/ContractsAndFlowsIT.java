/*
 * Checks two parts of the faces configuration that must be rebuilt on a reload: the resource
 * library contract mapped in faces-config.xml, and the flow that DemoFlow produces through CDI.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ContractsAndFlowsIT {

  /**
   * The log line that is counted to tell how many times the flow definitions were produced.
   */
  private static final String PRODUCED = "produced 1 CDI flow definitions";

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changedContractMappingIsRebuiltAfterAReload() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      assertTrue(server.get("/contract.xhtml").contains("Contract: plain"));

      server.edit("WEB-INF/faces-config.xml", "<contracts>plain</contracts>", "<contracts>fancy</contracts>");
      String page = server.get("/contract.xhtml");
      assertTrue(page, page.contains("Contract: fancy"));
    }
  }

  @Test
  public void cdiFlowIsProducedAgainOnAReload() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      // An empty jftfdi and jffi=demo are the request parameters that enter the flow, matching the
      // ids DemoFlow gives it.
      String flow = "/demo/demo.xhtml?jftfdi=&jffi=demo";
      assertTrue(server.get(flow).contains("In flow demo"));
      assertEquals(1, server.count(PRODUCED));

      // The greeting is changed only so that faces-config.xml changes and a reload runs; the count
      // going from 1 to 2 shows the producer ran again.
      server.edit("WEB-INF/faces-config.xml", "Hello from faces-config.xml", "Changed greeting");
      String page = server.get(flow);
      assertTrue(page, page.contains("In flow demo"));
      assertEquals(2, server.count(PRODUCED));
    }
  }
}
