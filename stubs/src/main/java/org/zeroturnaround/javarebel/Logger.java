package org.zeroturnaround.javarebel;

import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the agent SDK's logger. Writes to the console behind a "[Prefix]" tag and fills
 * "{}" placeholders from the arguments in order; a Throwable left over after the placeholders is
 * printed with its stack trace. trace, debug and log are written only with -Drebel.log=true.
 */
public class Logger {

  private static final PrintStream OUT = System.out;

  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String productPrefix) {
    return new Logger(productPrefix);
  }

  public boolean isEnabled() {
    return Boolean.getBoolean("rebel.log");
  }

  public void log(String message) {
    trace(message);
  }

  // Fixed-arity forms for source compiled by javassist, which can't call varargs methods.

  public void trace(String message) {
    trace(message, new Object[0]);
  }

  public void trace(String message, Object arg) {
    trace(message, new Object[] { arg });
  }

  public void trace(String message, Object arg1, Object arg2) {
    trace(message, new Object[] { arg1, arg2 });
  }

  public void info(String message) {
    info(message, new Object[0]);
  }

  public void info(String message, Object arg) {
    info(message, new Object[] { arg });
  }

  public void info(String message, Object arg1, Object arg2) {
    info(message, new Object[] { arg1, arg2 });
  }

  public void trace(String message, Object... args) {
    if (isEnabled()) {
      write("TRACE", message, args);
    }
  }

  public void debug(String message, Object... args) {
    if (isEnabled()) {
      write("DEBUG", message, args);
    }
  }

  public void info(String message, Object... args) {
    write("INFO", message, args);
  }

  public void warn(String message, Object... args) {
    write("WARN", message, args);
  }

  public void warnEcho(String message) {
    write("WARN", message, new Object[0]);
  }

  public void error(String message, Object... args) {
    write("ERROR", message, args);
  }

  public void error(Throwable t) {
    write("ERROR", String.valueOf(t), new Object[] { t });
  }

  public StopWatch createStopWatch(String name) {
    return new StopWatch(this, name);
  }

  static String format(String message, Object[] args) {
    StringBuilder sb = new StringBuilder();
    String rest = String.valueOf(message);
    int used = 0;
    int at;
    while (used < args.length && (at = rest.indexOf("{}")) >= 0) {
      sb.append(rest, 0, at).append(args[used++]);
      rest = rest.substring(at + 2);
    }
    return sb.append(rest).toString();
  }

  private void write(String level, String message, Object[] args) {
    String time = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date());
    String text = String.valueOf(message);
    int holes = (text.length() - text.replace("{}", "").length()) / 2;
    synchronized (OUT) {
      OUT.println(time + " [" + prefix + "] " + level + " " + format(text, args));
      if (args.length > holes && args[args.length - 1] instanceof Throwable) {
        ((Throwable) args[args.length - 1]).printStackTrace(OUT);
      }
      OUT.flush();
    }
  }
}
