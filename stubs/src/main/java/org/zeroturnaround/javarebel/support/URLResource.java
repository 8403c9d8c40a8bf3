package org.zeroturnaround.javarebel.support;

import java.net.URL;
import java.net.URLConnection;

/**
 * Stand-in for the agent SDK: the last-modified time of the resource behind a URL.
 */
public class URLResource {

  private final URL url;

  public URLResource(URL url) {
    this.url = url;
  }

  /**
   * @return the time in milliseconds, or 0 when it can't be read
   */
  public long lastModified() {
    if (url == null) {
      return 0;
    }
    if (ResourceUtils.isFileURL(url)) {
      return ResourceUtils.getFile(url).lastModified();
    }
    if (ResourceUtils.isJarURL(url)) {
      URL jar = ResourceUtils.extractJarFileURL(url);
      if (ResourceUtils.isFileURL(jar)) {
        return ResourceUtils.getFile(jar).lastModified();
      }
    }
    try {
      URLConnection connection = url.openConnection();
      connection.setUseCaches(false);
      long lastModified = connection.getLastModified();
      connection.getInputStream().close();
      return lastModified;
    } catch (Exception e) {
      return 0;
    }
  }
}
