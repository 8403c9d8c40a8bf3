package org.zeroturnaround.javarebel;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * Stand-in for the agent SDK: answers for a servlet context with the web links of the rebel.xml
 * in its WEB-INF/classes before the context's own answer.
 */
public class ServletIntegrationFactory {

  private static final ServletIntegrationFactory INSTANCE = new ServletIntegrationFactory();

  public static ServletIntegrationFactory getInstance() {
    return INSTANCE;
  }

  public String getTransparentRealPath(RebelServletContext sc, String path) {
    File file = linkedFile(sc, path);
    return file != null ? file.getAbsolutePath() : sc.getRealPath(path);
  }

  public URL getTransparentResource(RebelServletContext sc, String path) throws MalformedURLException {
    File file = linkedFile(sc, path);
    return file != null ? file.toURI().toURL() : sc.getResource(path);
  }

  /**
   * @return the directories of the web links, or null when there are none
   */
  public RebelSource[] getRebelSources(RebelServletContext sc) {
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (List<RebelSource> dirs : webLinks(sc).values()) {
      result.addAll(dirs);
    }
    return result.isEmpty() ? null : result.toArray(new RebelSource[result.size()]);
  }

  private File linkedFile(RebelServletContext sc, String path) {
    for (Map.Entry<String, List<RebelSource>> link : webLinks(sc).entrySet()) {
      String target = link.getKey().endsWith("/") ? link.getKey() : link.getKey() + "/";
      if ((path + "/").startsWith(target)) {
        for (RebelSource dir : link.getValue()) {
          File file = new File(dir.getDir(), path.length() < target.length() ? "" : path.substring(target.length()));
          if (file.exists()) {
            return file;
          }
        }
      }
    }
    return null;
  }

  private Map<String, List<RebelSource>> webLinks(RebelServletContext sc) {
    Element root = null;
    try {
      URL rebelXml = sc.getResource("/WEB-INF/classes/rebel.xml");
      if (rebelXml != null) {
        root = RebelXmlIntegrationFactory.read(rebelXml);
      }
    } catch (MalformedURLException e) {
      // no rebel.xml
    }
    return RebelXmlIntegrationFactory.webLinks(root);
  }
}
