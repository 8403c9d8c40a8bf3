package example;

import java.io.File;
import java.net.InetSocketAddress;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the example web application in an embedded Jetty 9.4 on localhost. The application's
 * classes are loaded from the directory that its WEB-INF/classes/rebel.xml names (example.classes).
 */
public class Launcher {

  public static void main(String[] args) throws Exception {
    int port = Integer.getInteger("example.port", 8080);
    File webapp = new File(System.getProperty("example.webapp", "src/main/webapp")).getAbsoluteFile();
    File classes = new File(System.getProperty("example.classes", "target/classes")).getAbsoluteFile();
    // rebel.xml names both directories as ${example.webapp} and ${example.classes}
    System.setProperty("example.webapp", webapp.getPath());
    System.setProperty("example.classes", classes.getPath());

    WebAppContext context = new WebAppContext();
    context.setContextPath("/");
    context.setResourceBase(webapp.getPath());
    context.setExtraClasspath(classes.getPath());

    Server server = new Server(new InetSocketAddress("127.0.0.1", port));
    server.setHandler(context);
    server.start();
    System.out.println("Example started on http://localhost:" + port + "/");
    server.join();
  }
}
