/*
 * Patches an annotation provider so that scanning also covers classes and resources seen by the
 * reloading integration, caches the scan results, and skips archive scans during a reload. The
 * packages are imported first because the snippets name Map, File, ArrayList and
 * IntegrationFactory by their simple names. JrMyFacesReloader and FacesConfiguratorUtil supply the
 * reload-time state that the woven code consults.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.myfaces.iface.CheckableAnnotationProvider;
import org.zeroturnaround.jrebel.myfaces.util.DefaultAnnotationProviderUtil;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;
import org.zeroturnaround.jrebel.myfaces.util.JrMyFacesReloader;

/**
 * Advices {@link org.apache.myfaces.config.annotation.DefaultAnnotationProvider}
 */
public class DefaultAnnotationProviderCBP extends CacheAwareJavassistClassBytecodeProcessor {

	public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
		// Add _jrAnnotationCheck that uses the provider's annotation filter
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("java.util");
		cp.importPackage("java.io");
		// use the _filter instance if present, otherwise the static ClassByteCodeAnnotationFilter
		if (JavassistUtil.hasDeclaredField(ctClass, "_filter")) {
			ctClass.addMethod(CtMethod.make("" +
					"public Boolean _jrAnnotationCheck(DataInputStream in) {" +
					"  return Boolean.valueOf(_filter.couldContainAnnotationsOnClassDef(in, byteCodeAnnotationsNames));" +
					"}",
					ctClass));
		} else {
			// Without _filter, the static ClassByteCodeAnnotationFilter is used instead. An
			// IOException yields TRUE, so an unreadable class counts as possibly annotated rather
			// than being dropped.
			cp.importPackage("org.apache.myfaces.config.annotation");
			ctClass.addMethod(CtMethod.make("" +
					"public Boolean _jrAnnotationCheck(DataInputStream in) {" +
					"  try {" +
					"    return Boolean.valueOf(ClassByteCodeAnnotationFilter.couldContainAnnotationsOnClassDef(in, JSF_ANNOTATION_NAMES));" +
					"  } catch (IOException e) {" +
					"    return Boolean.TRUE;" +
					"  }" +
					"}",
					ctClass));
		}
		ctClass.addInterface(cp.get(CheckableAnnotationProvider.class.getName()));

		// Swap ClassLoader.getResources for our own that merges with Rebel's
		ctClass.getDeclaredMethod("getBaseUrls").instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Each getResources call in getBaseUrls is replaced. $0 is the object it was
				// invoked on and $1 is the resource name, and the enumeration from
				// getTransparentResources becomes the result.
				if ("getResources".equals(m.getMethodName())) {
					m.replace("{"
							+ "  $_ = IntegrationFactory.getInstance().getTransparentResources($0, $1);"
							+ "}");
				}
			}
		});

		// This must run before cacheScanResults, because those snippets call getClassLoader, which
		// patchWebInfClasses adds when the class does not declare it.
		patchWebInfClasses(cp, ctClass);

		cacheScanResults(ctClass);

		ctClass.getDeclaredMethod("getAnnotatedMetaInfClasses").instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("archiveClasses".equals(m.getMethodName())) {
					// The jar argument of archiveClasses is $2, unless the called overload has two
					// parameters, in which case it is $1; if the method cannot be resolved, $2
					// stays. After the original call, scanJarFile receives a File for that jar's
					// name along with ctx, list and this.
					String jarFileIndex = "$2";
					try {
						if (m.getMethod().getParameterTypes().length == 2) {
							jarFileIndex = "$1";
						}
					} catch (NotFoundException e) {
						;
					}
					m.replace("{"
							+ "  $_ = $proceed($$);"
							+ "  " + JrMyFacesReloader.class.getName()
							+ ".scanJarFile(ctx, new File(" + jarFileIndex + ".getName()), list, this);"
							+ "}");
				}
			}
		});
		// During a reload, archiveClasses returns an empty list at once and skips its own scan.
		// The rewritten call site above still hands the jar to scanJarFile.
		ctClass.getDeclaredMethod("archiveClasses").insertBefore("" +
				"{" +
				"  if (" + FacesConfiguratorUtil.class.getName() + ".isReloading()) {" +
				"    return new ArrayList(1);" +
				"  }" +
				"}");

		ctClass.getDeclaredMethod("getAnnotatedWebInfClasses").insertBefore("" +
				JrMyFacesReloader.class.getName() + ".registerExternalContext($1);");
	}

	/**
	 * Each provider instance gets two WeakHashMap caches. After each scan, its result $_ goes to
	 * cacheScanResults with the current class loader. Both META-INF methods, including the
	 * optional GAE one, share jrMetaClassesCache.
	 */
	private void cacheScanResults(CtClass ctClass)
			throws NotFoundException, CannotCompileException {
		ctClass.addField(CtField.make("private final Map jrWebClassesCache = new WeakHashMap();", ctClass));
		ctClass.addField(CtField.make("private final Map jrMetaClassesCache = new WeakHashMap();", ctClass));
		ctClass.getDeclaredMethod("getAnnotatedWebInfClasses").insertAfter("" +
				DefaultAnnotationProviderUtil.class.getName() + ".cacheScanResults(jrWebClassesCache, getClassLoader(), $_);");

		try {
			ctClass.getDeclaredMethod("getGAEAnnotatedMetaInfClasses").insertAfter("" +
					DefaultAnnotationProviderUtil.class.getName() + ".cacheScanResults(jrMetaClassesCache, getClassLoader(), $_);");
		} catch (NotFoundException e) {
			// getGAEAnnotatedMetaInfClasses is optional
		}
		ctClass.getDeclaredMethod("getAnnotatedMetaInfClasses").insertAfter("" +
				DefaultAnnotationProviderUtil.class.getName() + ".cacheScanResults(jrMetaClassesCache, getClassLoader(), $_);");
	}

	private void patchWebInfClasses(ClassPool cp, CtClass ctClass)
			throws NotFoundException, CannotCompileException {
		// The jakarta signature is tried first. If neither it nor the javax one exists,
		// NotFoundException ends process.
		CtMethod webClassesM = JavassistUtil.getDeclaredMethod(ctClass, "webClasses", new String[]{"jakarta.faces.context.ExternalContext"});
		if (webClassesM == null)
			webClassesM = ctClass.getDeclaredMethod("webClasses", cp.get(new String[]{"javax.faces.context.ExternalContext"}));
		if (!JavassistUtil.hasDeclaredMethod(ctClass, "getClassLoader")) {
			ctClass.addMethod(CtMethod.make("public ClassLoader getClassLoader() {" +
					"  return org.apache.myfaces.util.lang.ClassUtils.getCurrentLoader(this);" +
					"}",
					ctClass));
		}
		webClassesM.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if (m.getMethodName().equals("webClasses")) {
					// Each nested webClasses call gets a fresh list as its third argument. Its
					// output is added to the set from getRebelClasses, and that set is appended to
					// the caller's list, so a class found by both sources is kept only once.
					m.replace("{" +
							"  List results = $3;" +
							"  $3 = new ArrayList();" +
							"  Set rebelClasses = " + DefaultAnnotationProviderUtil.class.getName()
							+ ".getRebelClasses($1, getClassLoader(), this);" +
							"  $proceed($$);" +
							"  rebelClasses.addAll($3);" +
							"  results.addAll(rebelClasses);" +
							"}");
				}
			}
		});
	}

	// also accept classes whose simple name starts with '_'
	@Override
	public boolean acceptPathAsClass(String classname) {
		// Example: for a.b._Foo, lastIndexOf('.') is 3, so character 4 is '_' and the name is
		// accepted without asking the superclass. For a name with no dot, index 0 is tested.
		return classname.charAt(classname.lastIndexOf('.') + 1) == '_'
				|| super.acceptPathAsClass(classname);
	}
}
