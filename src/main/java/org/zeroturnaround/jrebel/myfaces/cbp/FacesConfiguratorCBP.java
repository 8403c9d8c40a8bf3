/*
 * Instruments a MyFaces FacesConfigurator so that configuration reloads cooperate with the
 * reloader. process leaves classes without purgeConfiguration untouched and imports the packages
 * named in the compiled snippets. It then keeps the view handler during reload and makes
 * purgeConfiguration see through FacesWrapper and portlet wrappers. update is bracketed with
 * FacesConfiguratorUtil enterReload and exitReload, and resource contract mappings are cleared
 * before each configure. getLastModifiedTime reports Long.MAX_VALUE whenever the reloader says a
 * reload is needed. The shared state is the JrMyFacesReloader obtained for _externalContext: its
 * jrlastUpdate stands in for reads of lastUpdate inside update and is stamped after configure.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import java.net.URLConnection;

import org.apache.myfaces.config.RuntimeConfig;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.FieldAccess;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.portlet.JrPortletContextImpl;
import org.zeroturnaround.javarebel.portlet.JrPortletFacesContextWrapper;
import org.zeroturnaround.jrebel.myfaces.iface.JrFacesContext;
import org.zeroturnaround.jrebel.myfaces.util.FacesConfiguratorUtil;
import org.zeroturnaround.jrebel.myfaces.util.JrMyFacesReloader;

public class FacesConfiguratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		if (!JavassistUtil.hasDeclaredMethod(ctClass, "purgeConfiguration")) {
			return; // not actually FacesConfigurator - maybe some fork of MyFaces Configurator
		}
		cp.importPackage("java.lang.reflect");
		cp.importPackage("java.util");
		cp.importPackage("org.zeroturnaround.javarebel");
		cp.importPackage("org.zeroturnaround.javarebel.integration.util");
		cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");
		cp.importPackage("org.zeroturnaround.jrebel.myfaces.iface");
		cp.importPackage("org.apache.myfaces.config");
		cp.importPackage("org.apache.myfaces.shared.util");
		cp.importPackage("org.apache.myfaces.config.annotation");
		cp.importPackage("org.apache.myfaces.config.element");
		cp.importPackage("org.apache.myfaces.shared_impl.util");
		cp.importPackage("org.apache.myfaces.spi");
		cp.importPackage(JrPortletContextImpl.class.getName());
		cp.importPackage(JrPortletFacesContextWrapper.class.getName());
		cp.importPackage(JrFacesContext.class.getName());
						
		// The type of _externalContext fixes the faces API namespace. Example: a type in
		// javax.faces.context imports javax.faces and javax.faces.context, so FacesContext,
		// FacesWrapper and the rest resolve by short name.
		final String apiPackage = ctClass.getDeclaredField("_externalContext").getType().getPackageName();
		cp.importPackage(apiPackage.substring(0, apiPackage.lastIndexOf('.')));
		cp.importPackage(apiPackage);
		
		// This logger is used by the unwrap trace in purgeConfiguration and by the configure
		// epilogue.
		ctClass.addField(CtField.make("private final Logger jrLog = LoggerFactory.getLogger(\"MyFaces\");", ctClass));

		// make sure our viewhandler does not get overwritten during reload:
		ctClass.getDeclaredMethod("configureApplication").instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// While isReloading is true the setViewHandler call is dropped entirely, so the
				// view handler already installed stays in place.
				if (m.getMethodName().equals("setViewHandler")) {
					m.replace("if (!" + FacesConfiguratorUtil.class.getName() + ".isReloading()) {" +
                            "  $_ = $proceed($$);" +
                            "}");
				}
			}
		});
				
		patchPurgeConfiguration(cp, ctClass);
								
		final CtMethod updateMethod = ctClass.getDeclaredMethod("update");
		// enterReload runs first in update; the epilogue below is added as a finally, so
		// exitReload runs even when update throws and isReloading cannot stay set.
		updateMethod.insertBefore("FacesConfiguratorUtil.enterReload();");
		updateMethod.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				// Inside update, every isRunningOnGoogleAppEngine call yields false without being
				// made.
				if ("isRunningOnGoogleAppEngine".equals(m.getMethodName())) {
					m.replace("{" +
                            "  $_ = false;" +
                            "}");
				}
			}
		});
		updateMethod.insertAfter("FacesConfiguratorUtil.exitReload();", true);
		
		// without _myfacesConfig, reload the beans once the runtime config is configured:
		if (!JavassistUtil.hasDeclaredField(ctClass, "_myfacesConfig")) {
			ctClass.getDeclaredMethod("configureRuntimeConfig").insertAfter(
				JrMyFacesReloader.class.getName() + ".reloadBeans(_externalContext);"
			);
		}

		// Long.MAX_VALUE exceeds any stored timestamp, so a caller comparing it with lastUpdate
		// sees the configuration as modified whenever the reloader reports that a reload is
		// necessary.
		ctClass.getDeclaredMethod("getLastModifiedTime").insertBefore(
			"" + JrMyFacesReloader.class.getName() + " reloader = " + JrMyFacesReloader.class.getName() + ".getReloader(_externalContext);" +
            "if (reloader.isReloadNecessary(_externalContext)) {" +
            "  return Long.MAX_VALUE;" +
            "}"
		);

		// updateResourceContracts has to exist before the next instrumentation, because the
		// configure replacement calls it and would not compile otherwise.
		implementContractMappingUpdates(cp, ctClass);
						
		updateMethod.instrument(new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				final String methodName = m.getMethodName();
				// Every getConfigRefreshPeriod call inside update yields 1, so the configured
				// period is ignored there.
				if ("getConfigRefreshPeriod".equals(methodName)) {
					m.replace("{" +
                            "  $_ = 1L;" +
                            "}");
				}
				// Before each configure call in update, contract mappings are cleared and the VDL
				// is flagged, so calculateResourceLibraryContracts rebuilds them on its next run.
				if ("configure".equals(methodName)) {
					m.replace(
							"updateResourceContracts();" +
                            "$_ = $proceed($$);");
				}
			}

			// Inside update, reads of lastUpdate return the reloader's jrlastUpdate, while writes
			// store the value in both jrlastUpdate and the field; the check therefore uses the
			// reloader's timestamp.
			public void edit(FieldAccess f) throws CannotCompileException {
				if ("lastUpdate".equals(f.getFieldName())) {
					if (f.isReader()) {
						f.replace("{" +
                                "  " + JrMyFacesReloader.class.getName() + " r = " + JrMyFacesReloader.class.getName() + ".getReloader(_externalContext);" +
                                "  $_ = r.jrlastUpdate;" +
                                "}");
					} else {
						f.replace("{" +
                                "  " + JrMyFacesReloader.class.getName() + " r = " + JrMyFacesReloader.class.getName() + ".getReloader(_externalContext);" +
                                "  r.jrlastUpdate = $1;" +
                                "  $_ = $proceed($$);" +
                                "}");
					}
				}
			}
		});

		try {
			// Once configure returns normally, jrlastUpdate is set to the current time, so later
			// comparisons in update start from the moment of configuration.
			ctClass.getDeclaredMethod("configure").insertAfter(
					"{" +
                            "  " + JrMyFacesReloader.class.getName() + " r = " + JrMyFacesReloader.class.getName() + ".getReloader(_externalContext);" +
                            "  r.jrlastUpdate = System.currentTimeMillis();" +
                            "  jrLog.info(\"MyFaces configured\"); " +
							"}");
		} catch (NotFoundException e) {
			// no configure() in this version
		}
		
		// This patch does nothing unless unwrapServletContext is declared.
		patchWebspherePortletSupport(ctClass);
		CtMethod getResourceLastModified = JavassistUtil.getDeclaredMethod(ctClass, "getResourceLastModified", new Class<?>[] {URLConnection.class});
		if (getResourceLastModified != null) {
			// WebSphere caches the opened InputStream between getLastModified calls, so the configuration file would look unmodified.
			// The cached InputStream is closed after the second getLastModified call.
			getResourceLastModified.instrument(new ExprEditor() {
				// The counter follows the order in which the editor visits getLastModified calls.
				// Only the second call, at count 1, is rewritten; the first and any later ones
				// stay as they are, and a close failure is ignored.
				int count = 0;
				public void edit(MethodCall m) throws CannotCompileException {
					if ("getLastModified".equals(m.getMethodName())) {
						if (count == 1)
							m.replace("$_ = $proceed($$);" +
                                    "try {"+
                                    "  $0.getInputStream().close();" +
                                    "} catch (Exception exception) {" +
                                    "}");
						count += 1;
					}
				}
			});
		}
	}

	private void patchWebspherePortletSupport(CtClass ctClass)
			throws NotFoundException, CannotCompileException {
		if (!JavassistUtil.hasDeclaredMethod(ctClass, "unwrapServletContext")) {
			return; // not supported in this MyFaces version
		}
		// The same editor serves both methods: any getContext result that is a
		// JrPortletContextImpl is replaced by its jrServletContext, and other results pass
		// through.
		final ExprEditor unwrapEditor = new ExprEditor() {
			public void edit(MethodCall m) throws CannotCompileException {
				if ("getContext".equals(m.getMethodName())) {
					m.replace("$_ = $proceed($$);" +
							"if ($_ instanceof JrPortletContextImpl) {" +
							"  $_ = ((JrPortletContextImpl) $_).jrServletContext();" +
							"}");
				}
			}
		};
		ctClass.getDeclaredMethod("setFactories").instrument(unwrapEditor);
		ctClass.getDeclaredMethod("configureLifecycle").instrument(unwrapEditor);
	}

	private void implementContractMappingUpdates(ClassPool cp, CtClass ctClass)
			throws CannotCompileException, NotFoundException {
		// The lookup goes through the class pool, not this class. The empty stub is still needed,
		// since the configure replacement in update calls updateResourceContracts unconditionally.
		if (!JavassistUtil.hasDeclaredMethod(cp, RuntimeConfig.class.getName(), "getContractMappings")) {
			// RuntimeConfig has no contract mappings - nothing to update:
			ctClass.addMethod(CtMethod.make(
					"private void updateResourceContracts() { }", ctClass));
			return;
		}
		// Mappings are cleared only when a ReloadableFaceletVDL is registered in the application
		// map; otherwise they are kept, because no onUpdate could trigger a rebuild.
		ctClass.addMethod(CtMethod.make(
				"private void updateResourceContracts() {" +
                        "  Map appMap = getFacesContext().getExternalContext().getApplicationMap();" +
                        "  RuntimeConfig runtimeConfig = RuntimeConfig.getCurrentInstance(getFacesContext().getExternalContext());" +
				        "  ReloadableFaceletVDL vdl = (ReloadableFaceletVDL) appMap.get(ReloadableFaceletVDL.class.getName());" +
				        "  if (vdl != null) {" +
                        "    runtimeConfig.getContractMappings().clear();" +
                        "    vdl.onUpdate();" +
				        "  }" +
                        "}", ctClass));
	}
	
	private void patchPurgeConfiguration(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
		final CtMethod purgeConfiguration = ctClass.getDeclaredMethod("purgeConfiguration");

		// Portlets
		purgeConfiguration.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				// A portlet wrapper returned by getFacesContext inside purgeConfiguration is
				// replaced by the context it wraps, so the purge acts on that context.
				if ("getFacesContext".equals(m.getMethodName())) {
					m.replace("$_ = $proceed($$);" +
							"if ($_ instanceof " + JrPortletFacesContextWrapper.class.getSimpleName() + ") {" +
                            "  $_ = (FacesContext)((" + JrPortletFacesContextWrapper.class.getSimpleName() + ") $_).jrUnwrap();" +
							"}");
				}
			}
		});


		// __getMethod tries the public getMethod on the instance's class, then on each getWrapped
		// layer of a FacesWrapper, and returns null on a null instance or when the chain ends.
		// Example: wrapper W around A with the method only on A fails on W, moves to A and returns
		// A's Method.
		ctClass.addMethod(CtNewMethod.make(
				"private Method __getMethod(Object instance, String methodName, Class[] parameters) {" +
                "  while (instance != null) {" +
                "    try {" +
                "      return instance.getClass().getMethod(methodName, parameters);" +
                "    }" +
                "    catch (NoSuchMethodException e) {" +
                "    }" +
                "    if ((instance instanceof FacesWrapper)) {" +
                "      instance = ((FacesWrapper)instance).getWrapped();" +
                "    }" +
                "    else {" +
                "      break;" +
                "    }" +
                "  }" +
                "  return null;" +
                "}", ctClass));
		
		purgeConfiguration.addLocalVariable("__instance", cp.get(Object.class.getName()));
		// __instance holds the receiver of the last getClass call. It is reset at entry, so a
		// getMethod reached before any getClass gets null from __getMethod and falls back to the
		// original call.
		purgeConfiguration.insertBefore("__instance = null;");
		purgeConfiguration.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall m) throws CannotCompileException {
				if ("getClass".equals(m.getMethodName())) {
					// remember last instance to see later if it would be possible to find method in it using reflection
					m.replace("$_ = $proceed($$);__instance = $0;");
				} else if ("getMethod".equals(m.getMethodName())) {
					// The wrapper-aware lookup is tried first, and the original getMethod runs
					// only when it returns null, so its own failure behaviour is kept.
					m.replace("$_ = __getMethod(__instance, $1, $2);" +
							  "if ($_ == null)" +
							  "  $_ = $proceed($$);");
				} else if ("invoke".equals(m.getMethodName())) {
					// The target is unwrapped until it matches the method's declaring class, and
					// clearApplicationIfPresent is called on each wrapper passed over; without a
					// match, the original call runs with the original arguments. Example: a method
					// on A with target W(A) clears W and invokes on A.
					m.replace("{" +
							"Object possibleWrapped = $1;" +
							"while (!$0.getDeclaringClass().isAssignableFrom(possibleWrapped.getClass()) && possibleWrapped instanceof FacesWrapper) {" +
							"  	" + FacesConfiguratorUtil.class.getName() + ".clearApplicationIfPresent(possibleWrapped);" +
							"   possibleWrapped = ((FacesWrapper) possibleWrapped).getWrapped();" +
							"}" +
							"if ($0.getDeclaringClass().isAssignableFrom(possibleWrapped.getClass())){" +
							"  if (possibleWrapped != $1){" +
							"    jrLog.trace(\" Unwrapped {} from {} in purgeConfiguration\", possibleWrapped, $1);" +
							"  } " +
							"  $_ = $proceed(possibleWrapped, $2);" +
							"}" +
							"else {" +
							"  $_ = $proceed($$);" +
							"}" +
							"}");
				}
			}
		});
		// After a normal return, a current FacesContext that is a JrFacesContext is asked to
		// jrPurge as well.
		purgeConfiguration.insertAfter("if (FacesContext.getCurrentInstance() instanceof JrFacesContext) {" +
						"  ((JrFacesContext)FacesContext.getCurrentInstance()).jrPurge();" +
						"}");

		CtMethod purge = JavassistUtil.getDeclaredMethod(ctClass, "purge");
		if (purge != null) {
			// Before purge runs, clearApplicationIfPresent is called on each FacesWrapper layer of
			// the first argument, stopping at the first object that is not a wrapper, which is not
			// cleared; a null argument skips the loop.
			purge.insertBefore(
					"  Object possibleWrapped = $1;" +
							"while (possibleWrapped instanceof FacesWrapper) {" +
							"  	" + FacesConfiguratorUtil.class.getName() + ".clearApplicationIfPresent(possibleWrapped);" +
							"   possibleWrapped = ((FacesWrapper) possibleWrapped).getWrapped();" +
							"}");
		}
	}

}
