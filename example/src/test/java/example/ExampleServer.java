package example;

import java.io.IOException;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * Runs the example as the README starts it: a JVM with the stand-in agent and the plug-in, on a
 * copy of the web application and its classes, so a test may change them.
 */
public class ExampleServer implements AutoCloseable {

  public final Path webapp;
  public final Path classes;
  private final Path log;
  private final Process process;
  private final int port;
  private final HttpClient client = newSession();

  public ExampleServer(Path dir, String... jvmOptions) throws Exception {
    webapp = copy(Path.of(System.getProperty("example.webapp")), dir.resolve("webapp"));
    classes = copy(Path.of(System.getProperty("example.classes")), dir.resolve("classes"));
    log = dir.resolve("example.log");
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    List<String> command = new ArrayList<>(List.of(
        System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar") + "=" + System.getProperty("plugin.jar"),
        "-Dexample.port=" + port, "-Dexample.webapp=" + webapp, "-Dexample.classes=" + classes,
        "-Drebel.checkinterval=100"));
    command.addAll(List.of(jvmOptions));
    command.addAll(List.of("-cp", System.getProperty("example.classpath"), "example.Launcher"));
    process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log.toFile()).start();
    long deadline = System.currentTimeMillis() + 60000;
    while (!log().contains("Example started")) {
      if (!process.isAlive() || System.currentTimeMillis() > deadline) {
        throw new IllegalStateException("The example did not start:\n" + log());
      }
      Thread.sleep(200);
    }
  }

  private static Path copy(Path from, Path to) throws IOException {
    try (Stream<Path> files = Files.walk(from)) {
      for (Path file : (Iterable<Path>) files::iterator) {
        Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
      }
    }
    return to;
  }

  /** @return a client with a cookie jar of its own, as a second browser has */
  public HttpClient newSession() {
    return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
  }

  public String get(String path) throws Exception {
    return get(client, path);
  }

  public String get(HttpClient session, String path) throws Exception {
    HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
        .timeout(Duration.ofSeconds(60)).build();
    return session.send(request, HttpResponse.BodyHandlers.ofString()).body();
  }

  public String log() throws IOException {
    return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
  }

  /**
   * Replaces text in a file of the copied web application, makes sure its time stamp moves, and
   * waits out MyFaces' refresh period (1 s once the plug-in sets it) since the last configuration.
   */
  public void edit(String file, String from, String to) throws Exception {
    Path path = webapp.resolve(file);
    String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
    if (!text.contains(from)) {
      throw new IllegalArgumentException(file + " has no " + from);
    }
    Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    path.toFile().setLastModified(System.currentTimeMillis() + 2000);
    Thread.sleep(1100);
  }

  @Override
  public void close() {
    process.destroy();
  }

  /** @return the number of times the text stands in the log */
  public int count(String text) throws IOException {
    return log().split(Pattern.quote(text), -1).length - 1;
  }
}
