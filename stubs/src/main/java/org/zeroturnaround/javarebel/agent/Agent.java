package org.zeroturnaround.javarebel.agent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.ProtectionDomain;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.bytecode.ClassFile;

import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.RebelServletContext;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in for the reloading agent, started with
 * -javaagent:agent-sdk-stub.jar=plugin.jar[:other-plugin.jar]. It puts each plug-in jar on the
 * system class path, loads the class that the jar's manifest names (JavaRebel-Plugin), and when
 * checkDependencies is true for the system class loader calls preinit once. From then on each
 * loading class that a plug-in registered is handed to its processors; a processor that throws is
 * logged and the class loads unchanged. The container's ServletContext class gets the
 * RebelServletContext interface. It reloads no classes.
 */
public class Agent implements ClassFileTransformer {

  public static final String PLUGIN_ATTRIBUTE = "JavaRebel-Plugin";

  private static final Logger log = LoggerFactory.getInstance();

  private static final byte[] SERVLET_CONTEXT = "servlet/ServletContext".getBytes(StandardCharsets.US_ASCII);

  public static void premain(String args, Instrumentation inst) throws Exception {
    inst.addTransformer(new Agent());
    if (args == null || args.isEmpty()) {
      log.warn("No plug-in jar given: -javaagent:<agent jar>=<plug-in jar>");
      return;
    }
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    for (String jar : args.split(File.pathSeparator)) {
      JarFile jarFile = new JarFile(jar);
      String pluginClass = jarFile.getManifest().getMainAttributes().getValue(PLUGIN_ATTRIBUTE);
      inst.appendToSystemClassLoaderSearch(jarFile);
      Plugin plugin = (Plugin) cl.loadClass(pluginClass).getDeclaredConstructor().newInstance();
      start(plugin, cl);
    }
  }

  /**
   * @return whether the plug-in was activated for the loader
   */
  public static boolean start(Plugin plugin, final ClassLoader cl) {
    ClassResourceSource crs = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return cl.getResource(className.replace('.', '/') + ".class");
      }
    };
    if (!plugin.checkDependencies(cl, crs)) {
      log.info("Plug-in {} is not active: its dependencies are missing", plugin.getId());
      return false;
    }
    plugin.preinit();
    log.info("Plug-in {} activated ({})", plugin.getId(), plugin.getName());
    return true;
  }

  public byte[] transform(ClassLoader loader, String internalName, Class<?> redefined,
      ProtectionDomain domain, byte[] bytes) {
    if (internalName == null) {
      return null;
    }
    String className = internalName.replace('/', '.');
    byte[] result = bytes;
    List<ClassBytecodeProcessor> processors = IntegrationFactory.getInstance().getProcessors(loader, className);
    if (indexOf(bytes, SERVLET_CONTEXT) >= 0) {
      processors.add(0, new ServletContextProcessor());
    }
    for (ClassBytecodeProcessor processor : processors) {
      try {
        byte[] processed = processor.process(loader, className, result);
        if (processed != result) {
          log.info("{} processed by {}", className, processor.getClass().getSimpleName());
          result = processed;
        }
      } catch (Throwable t) {
        log.error("Processor {} failed on class {}, which loads unchanged", processor.getClass().getName(), className, t);
        return null;
      }
    }
    return result == bytes ? null : result;
  }

  private static int indexOf(byte[] bytes, byte[] part) {
    outer:
    for (int i = 0; i <= bytes.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (bytes[i + j] != part[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * Adds RebelServletContext to a class that implements the javax or jakarta ServletContext
   * itself.
   */
  static class ServletContextProcessor extends JavassistClassBytecodeProcessor {

    @Override
    public byte[] process(ClassLoader cl, String className, byte[] bytecode) throws Exception {
      List<String> interfaces = Arrays.asList(new ClassFile(new DataInputStream(new ByteArrayInputStream(bytecode))).getInterfaces());
      if (!interfaces.contains("javax.servlet.ServletContext") && !interfaces.contains("jakarta.servlet.ServletContext")) {
        return bytecode;
      }
      return super.process(cl, className, bytecode);
    }

    @Override
    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
      ctClass.addInterface(cp.get(RebelServletContext.class.getName()));
      log.info("{} is a RebelServletContext", ctClass.getName());
    }
  }
}
