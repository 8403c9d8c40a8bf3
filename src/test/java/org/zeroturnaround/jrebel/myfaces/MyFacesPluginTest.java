/*
 * Tests when the MyFaces plug-in starts and which processor MyFaces classes get. The first two
 * tests use loaders over a temporary folder with no parent, so only what the test writes there is
 * visible. The third splits the test class path in two: a parent loader holds everything except
 * the plug-in's own location, and a child loader holds the plug-in. It then starts the agent
 * through the parent's copies of the SDK classes.
 */
package org.zeroturnaround.jrebel.myfaces;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.javarebel.agent.Agent;
import org.zeroturnaround.jrebel.myfaces.cbp.FacesConfiguratorCBP;

public class MyFacesPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void inactiveWithoutMyFacesOpenWebBeansOrWeld() throws Exception {
    // With a null parent, this loader sees only the empty folder, so neither MyFaces, OpenWebBeans
    // nor Weld is on it and the plug-in must decline to start.
    ClassLoader empty = new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, null);
    assertFalse(Agent.start(new MyFacesPlugin(), empty));
  }

  @Test
  public void openWebBeansAloneActivates() throws Exception {
    File owbClass = new File(tmp.getRoot(), "org/apache/webbeans/jsf/OwbApplication.class");
    owbClass.getParentFile().mkdirs();
    // An empty file is enough because the lambda below finds a class only as a resource, turning
    // dots into slashes and adding ".class", and never defines it.
    Files.write(owbClass.toPath(), new byte[0]);
    ClassLoader owbOnly = new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, null);
    assertTrue(new MyFacesPlugin().checkDependencies(owbOnly, name -> owbOnly.getResource(name.replace('.', '/') + ".class")));
  }

  /**
   * A server may hold MyFaces in a parent of the loader that defines the plug-in: MyFaces 2 is
   * found through delegation, and its FacesConfigurator gets the MyFaces 2 processor.
   */
  @Test
  public void myFaces2InAParentLoaderGetsTheMyFaces2Configurator() throws Exception {
    URL plugin = MyFacesPlugin.class.getProtectionDomain().getCodeSource().getLocation();
    List<URL> rest = new ArrayList<URL>();
    for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
      URL url = new File(entry).toURI().toURL();
      // Leaving the plug-in's own location out keeps the parent from defining MyFacesPlugin, so
      // only the child can define it, while MyFaces and the SDK classes reach it by delegation.
      if (!url.equals(plugin)) {
        rest.add(url);
      }
    }
    ClassLoader parent = new URLClassLoader(rest.toArray(new URL[0]), ClassLoader.getPlatformClassLoader());
    ClassLoader child = new URLClassLoader(new URL[] { plugin }, parent);
    Object myFacesPlugin = child.loadClass(MyFacesPlugin.class.getName()).getDeclaredConstructor().newInstance();
    // Agent and Plugin must be the parent's classes, not the test's own copies, or the plug-in
    // object would not match the parameter type; hence the reflective call.
    parent.loadClass(Agent.class.getName()).getMethod("start", parent.loadClass(Plugin.class.getName()), ClassLoader.class).invoke(null, myFacesPlugin, child);

    Object integration = parent.loadClass(IntegrationFactory.class.getName()).getMethod("getInstance").invoke(null);
    // The registry answers for the child as the defining loader, so it includes processors
    // registered with no loader or with the child or one of its parents.
    List<?> processors = (List<?>) integration.getClass().getMethod("getProcessors", ClassLoader.class, String.class)
        .invoke(integration, child, "org.apache.myfaces.config.FacesConfigurator");
    assertEquals(FacesConfiguratorCBP.class.getName(), processors.get(0).getClass().getName());
  }
}
