/*
 * Rebuilds the annotation-derived JSF configuration at runtime and merges it into the current
 * MyFaces RuntimeConfig. reloadAnnotations runs an AnnotationConfigurator while the per-thread
 * beingReloaded flag is set, then copies the managed beans and navigation rules it found into the
 * runtime config. rebelAnnotationScan gathers the annotated classes from two places: WEB-INF, and
 * the class files under each JRebel source directory that the provider's own check reports as
 * annotated. Both scans find methods by name on the provider's runtime class through reflection.
 */
package org.zeroturnaround.jrebel.myfaces.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Iterator;

import javax.faces.context.ExternalContext;
import javax.faces.context.FacesContext;

import org.apache.myfaces.config.RuntimeConfig;
import org.apache.myfaces.config.annotation.AnnotationConfigurator;
import org.apache.myfaces.config.annotation.DefaultAnnotationProvider;
import org.apache.myfaces.config.element.ManagedBean;
import org.apache.myfaces.config.element.NavigationRule;
import org.apache.myfaces.config.element.FacesConfig;
import org.apache.myfaces.shared.util.ClassUtils;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.RebelSource;

/**
 * Reloads the annotation based JSF configuration. Besides the annotated WEB-INF classes,
 * iterates through the classes in the JRebel source directories, finds the classes that
 * have JSF related annotations on them, loads them and adds them.
 */
public class JrAnnotationReloader {

	/**
	 * Per-thread marker that holds TRUE only while reloadAnnotations is inside createFacesConfig,
	 * and FALSE after it; it stays null on threads that never reload.
	 */
	public static final ThreadLocal beingReloaded = new ThreadLocal();

	public static void reloadAnnotations(FacesContext ctx) {
		AnnotationConfigurator configurator = new AnnotationConfigurator();
		beingReloaded.set(Boolean.TRUE);
		// Builds a new FacesConfig from the annotations; its beans and rules are then added one by
		// one to the live config.
		FacesConfig facesConfig = configurator.createFacesConfig(ctx.getExternalContext(), false);
		beingReloaded.set(Boolean.FALSE);
		
		RuntimeConfig runtimeConfig = RuntimeConfig.getCurrentInstance(ctx.getExternalContext());

		for (Iterator beanIt = facesConfig.getManagedBeans().iterator(); beanIt.hasNext(); ) {
			ManagedBean managedBean = (ManagedBean) beanIt.next();
		
			// Each bean is registered under its own managed-bean name.
			runtimeConfig.addManagedBean(managedBean.getManagedBeanName(), managedBean);
		}
		for (Iterator ruleIt = facesConfig.getNavigationRules().iterator(); ruleIt.hasNext(); ) {
			runtimeConfig.addNavigationRule((NavigationRule) ruleIt.next());
		}
	}
	
	/**
	 * Prefers the thread's context class loader and falls back to the loader of the given class
	 * only when there is none.
	 */
	public static ClassLoader getClassLoader(Class clazz) {
		ClassLoader result = ClassUtils.getContextClassLoader();
		if (result == null) {
			result = clazz.getClassLoader();
		}
		return result;
	}
	
	/**
	 * Adds every class it finds to the caller's collection, and wraps any checked or reflective
	 * failure in a RuntimeException.
	 */
	public static void rebelAnnotationScan(ExternalContext externalContext, Collection classesWithAnnotations, DefaultAnnotationProvider dap) {
		try {
			// getDeclaredMethod searches only the runtime class of dap, not its superclasses.
			Method m = dap.getClass().getDeclaredMethod("getAnnotatedWebInfClasses", ExternalContext.class);
			// Needed so the reflective call works even when the method is not public.
			m.setAccessible(true);
			classesWithAnnotations.addAll((Collection) m.invoke(dap, externalContext));

			// A null array means there are no source directories, so only the WEB-INF classes are
			// added.
			RebelSource[] rebelSources = IntegrationFactory.getInstance().getRebelSources(getClassLoader(dap.getClass()));
			if (rebelSources != null) {
				for (int i = 0; i < rebelSources.length; i++) {
					getRebelClasses(rebelSources[i].getDir(), rebelSources[i].getDir().getAbsolutePath(), classesWithAnnotations, getClassLoader(dap.getClass()), dap);
				}
			}
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Walks dir recursively and keeps root fixed, so that class names are always worked out
	 * relative to the source directory.
	 */
	private static void getRebelClasses(File dir, String root, Collection classesWithAnnotations, ClassLoader cl, DefaultAnnotationProvider dap) throws Exception {
		File files[] = dir.listFiles();
		// listFiles returns null when dir is not a directory or cannot be read, so that branch is
		// skipped.
		if (files == null) return;
		for (int i = 0; i < files.length; i++) {
			File f = files[i];
			if (f.isDirectory()) {
				getRebelClasses(f, root, classesWithAnnotations, cl, dap);
			}
			else if (f.getName().endsWith(".class")) {
				Method m = dap.getClass().getDeclaredMethod("_jrAnnotationCheck", DataInputStream.class);
				FileInputStream fis = new FileInputStream(f);
				DataInputStream in = new DataInputStream(fis);
				Boolean annotated;
				// The streams are closed in the finally block even if the check throws.
				try {
					annotated = (Boolean) m.invoke(dap, in);
				}
				finally {
					in.close();
					fis.close();
				}
				if (Boolean.TRUE.equals(annotated)) {
					Class clazz = null;
					try {
						String name = f.getAbsolutePath();
						// Example: root /src and file /src/com/x/Bean.class; the +1 drops the
						// separator after root, and the -6 drops ".class", which gives com/x/Bean
						// and then com.x.Bean.
						name = name.substring(root.length() + 1, name.length() - 6).replace('/', '.').replace('\\', '.');
						clazz = cl.loadClass(name);
					}
					catch (NoClassDefFoundError e) {
						// do nothing
					}
					catch (Exception e) {
						// do nothing
					}
					// A class that fails to load is skipped without any error being raised.
					if (clazz != null) classesWithAnnotations.add(clazz);
				}
			}
		}
	}
}
