package org.zeroturnaround.javarebel;

import java.io.File;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Stand-in for the agent SDK: a class path directory named by a rebel.xml, with the include and
 * exclude patterns ("**", "*" and "?", Ant style) given for it there.
 */
public class RebelSource {

  private final File dir;
  private final List<Pattern> includes;
  private final List<Pattern> excludes;

  RebelSource(File dir, List<Pattern> includes, List<Pattern> excludes) {
    this.dir = dir;
    this.includes = includes;
    this.excludes = excludes;
  }

  public File getDir() {
    return dir;
  }

  /**
   * @param path a path relative to the directory, such as com/x/A.class
   */
  public boolean acceptPath(String path) {
    return (includes.isEmpty() || matches(includes, path)) && !matches(excludes, path);
  }

  private static boolean matches(List<Pattern> patterns, String path) {
    for (Pattern p : patterns) {
      if (p.matcher(path).matches()) {
        return true;
      }
    }
    return false;
  }

  static Pattern glob(String glob) {
    StringBuilder re = new StringBuilder();
    for (int i = 0; i < glob.length(); i++) {
      char c = glob.charAt(i);
      if (glob.startsWith("**/", i)) {
        re.append("(.*/)?");
        i += 2;
      } else if (glob.startsWith("**", i)) {
        re.append(".*");
        i++;
      } else if (c == '*') {
        re.append("[^/]*");
      } else if (c == '?') {
        re.append("[^/]");
      } else {
        re.append(Pattern.quote(String.valueOf(c)));
      }
    }
    return Pattern.compile(re.toString());
  }

  @Override
  public String toString() {
    return dir.toString();
  }
}
