/*
 * Compiles Java sources during the test straight into the running server's copied class directory.
 * It then checks that a new class annotated as a JSF managed bean is found on the next request,
 * while a class with no JSF annotation is never loaded.
 */
package example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AnnotatedClassIT {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Writes the source to a fresh temporary folder and compiles it with the JDK's compiler against
   * example.classpath, writing the class file into the server's classes directory; a nonzero
   * return code fails the test.
   */
  private void compile(ExampleServer server, String name, String source) throws Exception {
    Path file = tmp.newFolder().toPath().resolve(name + ".java");
    Files.write(file, source.getBytes());
    int rc = ToolProvider.getSystemJavaCompiler().run(null, null, null, "-nowarn",
        "-cp", System.getProperty("example.classpath"), "-d", server.classes.toString(), file.toString());
    assertTrue(rc == 0);
  }

  @Test
  public void managedBeanClassAddedToTheRebelClassDirectoryIsFoundOnTheNextReload() throws Exception {
    try (ExampleServer server = new ExampleServer(tmp.newFolder().toPath())) {
      Files.write(server.webapp.resolve("added.xhtml"),
          "<html xmlns:h=\"http://xmlns.jcp.org/jsf/html\"><h:body>[#{added.text}]</h:body></html>".getBytes());
      // Before the bean exists the expression resolves to nothing, so the page shows empty
      // brackets.
      assertTrue(server.get("/added.xhtml").contains("[]"));

      compile(server, "Added", "package example;\n"
          + "@javax.faces.bean.ManagedBean(name = \"added\") @javax.faces.bean.RequestScoped\n"
          + "public class Added { public String getText() { return \"Added bean\"; } }");
      compile(server, "Plain", "package example;\n"
          + "public class Plain { static { System.out.println(\"Plain class loaded\"); } }");
      // Waits over one second, as ExampleServer.edit does, before the page is asked for again.
      Thread.sleep(1100);
      String page = server.get("/added.xhtml");
      assertTrue(page, page.contains("[Added bean]"));
      // Plain has a static initializer that prints, so its line in the log would show that the
      // class was loaded.
      assertFalse("a class with no JSF annotation is not loaded", server.log().contains("Plain class loaded"));
    }
  }
}
