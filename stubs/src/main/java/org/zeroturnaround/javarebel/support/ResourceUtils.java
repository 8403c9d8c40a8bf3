package org.zeroturnaround.javarebel.support;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.regex.Pattern;

/**
 * Stand-in for the agent SDK: small helpers for resource URLs.
 */
public class ResourceUtils {

  /** A scheme of two or more characters, so "C:\x" is a path and not a URL. */
  private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]+:.*");

  public static boolean isUrl(String path) {
    return path != null && URL_SCHEME.matcher(path).matches();
  }

  public static URI toURI(String location) throws URISyntaxException {
    return new URI(location.replace(" ", "%20"));
  }

  public static boolean isFileURL(URL url) {
    return url != null && "file".equals(url.getProtocol());
  }

  public static boolean isJarURL(URL url) {
    String protocol = url == null ? null : url.getProtocol();
    return "jar".equals(protocol) || "zip".equals(protocol) || "wsjar".equals(protocol);
  }

  /**
   * @return for jar:file:/x.jar!/entry, the URL file:/x.jar
   */
  public static URL extractJarFileURL(URL jarUrl) {
    String file = jarUrl.getFile();
    int separator = file.indexOf("!/");
    if (separator >= 0) {
      file = file.substring(0, separator);
    }
    try {
      return new URL(file);
    } catch (MalformedURLException e) {
      try {
        return new URL("file:" + file);
      } catch (MalformedURLException e2) {
        return null;
      }
    }
  }

  public static File getFile(URL fileUrl) {
    try {
      return new File(fileUrl.toURI());
    } catch (Exception e) {
      return new File(fileUrl.getFile());
    }
  }
}
