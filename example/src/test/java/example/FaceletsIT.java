/*
 * Checks facelet handling on the running example: an edited page is served fresh, and includes
 * given by relative paths resolve step by step.
 */
package example;

import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FaceletsIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void changedPageIsServedFreshInProductionStage() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      assertTrue(server.get("/next.xhtml").contains("The next page"));

      // edit sets the file's time stamp two seconds ahead, so its last-modified time is later than
      // when the page was first compiled.
      server.edit("next.xhtml", "The next page", "The changed page");
      String next = server.get("/next.xhtml");
      assertTrue(next, next.contains("The changed page"));
    }
  }

  @Test
  public void nestedRelativeIncludesResolveAgainstTheRequestedPath() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.getRoot().toPath())) {
      String page = server.get("/sub/page.xhtml");
      assertTrue(page, page.contains("Part of the sub page"));
      assertTrue(page, page.contains("Inner part, included relatively"));
      String log = server.log();
      // The logged path keeps every step: /sub/page.xhtml includes ../part.xhtml, which includes
      // ../nested/inner.xhtml, each relative to the one before it.
      assertTrue(log, log.contains("Set original path to '/sub/page.xhtml/../part.xhtml/../nested/inner.xhtml'"));
    }
  }
}
