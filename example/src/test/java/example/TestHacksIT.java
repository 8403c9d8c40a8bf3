/*
 * Starts the example twice, once with rebel.enable_test_hacks=true and once without it. The logs
 * show that the ExternalSpecifications processor runs and prints INSTRUMENTED only in the first
 * run.
 */
package example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TestHacksIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void testHacksApplyOnlyWithTheFlag() throws Exception {
    // Each server gets its own new folder, so each run has its own copy and its own log file.
    try (ExampleServer server = new ExampleServer(tmp.newFolder().toPath(), "-Drebel.enable_test_hacks=true")) {
      server.get("/index.xhtml");
      String log = server.log();
      assertTrue(log, log.contains("org.apache.myfaces.util.ExternalSpecifications processed by ExternalSpecificationsCBP"));
      assertTrue(log, log.contains("INSTRUMENTED"));
    }
    try (ExampleServer server = new ExampleServer(tmp.newFolder().toPath())) {
      server.get("/index.xhtml");
      String log = server.log();
      assertFalse(log, log.contains("ExternalSpecificationsCBP"));
      assertFalse(log, log.contains("INSTRUMENTED"));
    }
  }
}
