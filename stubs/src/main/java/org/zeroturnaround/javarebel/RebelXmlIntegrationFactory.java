package org.zeroturnaround.javarebel;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.zeroturnaround.javarebel.support.ResourceUtils;

/**
 * Stand-in for the agent SDK: reads rebel.xml files. A rebel.xml names class path directories
 * (&lt;classpath&gt;&lt;dir name="..."/&gt;) and web links (&lt;web&gt;&lt;link target="/"&gt;
 * &lt;dir name="..."/&gt;&lt;/link&gt;); "${name}" in a directory name is replaced by that
 * system property.
 */
public class RebelXmlIntegrationFactory {

  private static final RebelXmlIntegrationFactory INSTANCE = new RebelXmlIntegrationFactory();
  private static final Logger log = LoggerFactory.getInstance();
  private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

  public static RebelXmlIntegrationFactory getInstance() {
    return INSTANCE;
  }

  /**
   * @param location a directory (holding rebel.xml or WEB-INF/classes/rebel.xml), a jar, or the
   *          rebel.xml file itself
   * @return its class path directories, or null when there is no rebel.xml there
   */
  public RebelSource[] getRebelClassPathSources(File location) {
    if (location == null) {
      return null;
    }
    try {
      URL rebelXml = null;
      if (location.isDirectory()) {
        for (String name : new String[] { "rebel.xml", "WEB-INF/classes/rebel.xml" }) {
          if (rebelXml == null && new File(location, name).isFile()) {
            rebelXml = new File(location, name).toURI().toURL();
          }
        }
      } else if (location.getName().equals("rebel.xml") && location.isFile()) {
        rebelXml = location.toURI().toURL();
      } else if (location.isFile()) {
        JarFile jar = new JarFile(location);
        try {
          if (jar.getEntry("rebel.xml") != null) {
            rebelXml = new URL("jar:" + location.toURI().toURL() + "!/rebel.xml");
          }
        } finally {
          jar.close();
        }
      }
      return rebelXml == null ? null : classPathSources(read(rebelXml));
    } catch (Exception e) {
      log.error("Could not read rebel.xml at {}", location, e);
      return null;
    }
  }

  public RebelSource[] getRebelClassPathSources(URL location) {
    if (location == null) {
      return null;
    }
    if (ResourceUtils.isFileURL(location)) {
      return getRebelClassPathSources(ResourceUtils.getFile(location));
    }
    if (location.getPath().endsWith("rebel.xml")) {
      return classPathSources(read(location));
    }
    return null;
  }

  static RebelSource[] classPathSources(Element root) {
    if (root == null) {
      return null;
    }
    List<RebelSource> result = new ArrayList<RebelSource>();
    for (Element classpath : children(root, "classpath")) {
      // Only dir elements under classpath become sources in this stub; the rebel.xml format also
      // allows jar, jarset and dirset entries there, which are skipped here.
      for (Element dir : children(classpath, "dir")) {
        result.add(source(dir));
      }
    }
    return result.toArray(new RebelSource[result.size()]);
  }

  /**
   * @return the web links of a rebel.xml, each target path with its directories in order
   */
  static Map<String, List<RebelSource>> webLinks(Element root) {
    Map<String, List<RebelSource>> result = new LinkedHashMap<String, List<RebelSource>>();
    if (root == null) {
      return result;
    }
    for (Element web : children(root, "web")) {
      for (Element link : children(web, "link")) {
        List<RebelSource> dirs = new ArrayList<RebelSource>();
        for (Element dir : children(link, "dir")) {
          dirs.add(source(dir));
        }
        result.put(link.getAttribute("target"), dirs);
      }
    }
    return result;
  }

  /**
   * @return the root element of the rebel.xml at that URL, or null when it can't be read
   */
  static Element read(URL rebelXml) {
    try {
      InputStream in = rebelXml.openStream();
      try {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      } finally {
        in.close();
      }
    } catch (Exception e) {
      log.error("Could not read {}", rebelXml, e);
      return null;
    }
  }

  private static RebelSource source(Element dir) {
    List<Pattern> includes = new ArrayList<Pattern>();
    List<Pattern> excludes = new ArrayList<Pattern>();
    for (Element include : children(dir, "include")) {
      includes.add(RebelSource.glob(include.getAttribute("name")));
    }
    for (Element exclude : children(dir, "exclude")) {
      excludes.add(RebelSource.glob(exclude.getAttribute("name")));
    }
    return new RebelSource(new File(expand(dir.getAttribute("name"))), includes, excludes);
  }

  private static String expand(String name) {
    Matcher m = PROPERTY.matcher(name);
    StringBuffer sb = new StringBuffer();
    while (m.find()) {
      m.appendReplacement(sb, Matcher.quoteReplacement(System.getProperty(m.group(1), m.group())));
    }
    return m.appendTail(sb).toString();
  }

  private static List<Element> children(Element parent, String name) {
    List<Element> result = new ArrayList<Element>();
    NodeList nodes = parent.getChildNodes();
    for (int i = 0; i < nodes.getLength(); i++) {
      if (nodes.item(i) instanceof Element && name.equals(nodes.item(i).getNodeName())) {
        result.add((Element) nodes.item(i));
      }
    }
    return result;
  }
}
