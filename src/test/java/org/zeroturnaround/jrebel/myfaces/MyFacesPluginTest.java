package org.zeroturnaround.jrebel.myfaces;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.javarebel.agent.Agent;

public class MyFacesPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void inactiveWithoutMyFacesOpenWebBeansOrWeld() throws Exception {
    ClassLoader empty = new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, null);
    assertFalse(Agent.start(new MyFacesPlugin(), empty));
  }

  @Test
  public void openWebBeansAloneActivates() throws Exception {
    File owbClass = new File(tmp.getRoot(), "org/apache/webbeans/jsf/OwbApplication.class");
    owbClass.getParentFile().mkdirs();
    Files.write(owbClass.toPath(), new byte[0]);
    ClassLoader owbOnly = new URLClassLoader(new URL[] { tmp.getRoot().toURI().toURL() }, null);
    assertTrue(new MyFacesPlugin().checkDependencies(owbOnly, name -> owbOnly.getResource(name.replace('.', '/') + ".class")));
  }
}
