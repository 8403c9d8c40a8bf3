package org.zeroturnaround.jrebel.myfaces.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.Deque;

import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Provides a utility method for {@link #getFaceletPath}.<br>
 * <br>
 * {@link #getFaceletPath} takes the parameters:
 * <ol>
 * <li>'src': location where the meta information is coming from</li>
 * <li>'path': URL of the facelet to get meta information about</li>
 * <li>'originalPath': path to the decorator where to look for the facelet</li>
 * </ol>
 * 1) 'path' can be an absolute path, i.e. start with "/", but it may also be a partial path<br>
 * 2) if 'path' is an absolute path and 'originalPath' is an absolute path too, then the <code>originalPath</code> is ignored<br>
 * 3) if 'path' is a partial URL, then not only 'path' is important, but also 'originalPath' to resolve 'path' relative to<br>
 * 
 */
public class FaceletUtil {
  private static final Logger log = LoggerFactory.getInstance().productPrefix("MyFaces");

  public static String getFaceletPath(URL src, String path, String originalPath) {
    String result = getFaceletPathImpl(src, path, originalPath);
    // Skips building the message when logging is off.
    if (log.isEnabled())
      log.log("Getting facelet path src='"+src+"', path='"+path+"', originalPath='"+originalPath+"' -> '"+result+"'.");
    return result;
  }

  private static String getFaceletPathImpl(URL src, String path, String originalPath) {
    if (originalPath != null && originalPath.startsWith("/")) {
      // absolute original path
      if (path == null || path.startsWith("/"))
        // absolute path
        return path;

      // is path a valid partial URL?
      try {
        // Only a path that resolves against src to itself, such as one with its own scheme, is
        // kept; anything else is combined with originalPath.
        if (path.equals(new URL(src, path).toString()))
          // already a well formed URL
          return path;
      } catch (MalformedURLException e) {
        // nop
      }

      // combine partial path with absolute path component from originalPath
      return combine(originalPath, path);
    }
    // Without an absolute originalPath, a relative path is returned unresolved.
    return path;
  }

  private static String combine(String parent, String relative) {
   // remove all ending slashes except of a root slash
   while (parent.length() > 1 && parent.endsWith("/"))
      parent = parent.substring(0, parent.length() - 1);

   // remove last path component from parent path
   int lastSlash = parent.lastIndexOf('/');
   // Keeps the parent up to its last slash, so "/a/b/page.xhtml" with "x.xhtml" gives
   // "/a/b/x.xhtml"; trailing slashes go first, so "/a/b/" gives "/a/x.xhtml" and "/" gives
   // "/x.xhtml". Dot segments are resolved, so a parent "/a/b.xhtml/../c.xhtml" that an include
   // recorded gives "/a/x.xhtml": containers refuse paths that still hold "..".
   return normalize(parent.substring(0, lastSlash + 1) + relative);
  }

  private static String normalize(String path) {
    Deque<String> segments = new ArrayDeque<String>();
    for (String segment : path.split("/", -1)) {
      if ("..".equals(segment)) {
        if (segments.size() > 1) {
          segments.removeLast();
        }
      } else if (!".".equals(segment)) {
        segments.addLast(segment);
      }
    }
    return String.join("/", segments);
  }
}
