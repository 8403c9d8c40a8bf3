/*
 * Rewrites a Facelets view declaration language class as it loads, so that resource library
 * contracts and tag libraries follow reloads. process first imports the packages whose short names
 * the compiled source strings use, choosing the faces context package from initialize. It then
 * runs both patches. When calculateResourceLibraryContracts exists, the class implements
 * ReloadableFaceletVDL and registers itself in the application map from its constructors. It then
 * rebuilds contract mappings once onUpdate has set a volatile flag. In loadLibraries, each
 * TagLibraryConfig.create call goes through a helper that brackets it with TagLibraryUtil enter
 * and exit calls and passes the location last given to getResource.
 */
package org.zeroturnaround.jrebel.myfaces.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.myfaces.iface.ReloadableFaceletVDL;
import org.zeroturnaround.jrebel.myfaces.util.TagLibraryUtil;

public class FaceletViewDeclarationLanguageCBP extends CacheAwareJavassistClassBytecodeProcessor {

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
		cp.importPackage("java.net");
		cp.importPackage("org.zeroturnaround.jrebel.myfaces.util");
		cp.importPackage("org.zeroturnaround.jrebel.myfaces.iface");
		cp.importPackage("org.apache.myfaces.view.facelets.compiler");
		cp.importPackage("org.apache.myfaces.view.facelets.tag");
		CtMethod initialize = JavassistUtil.getDeclaredMethod(ctClass, "initialize");
		// The package is taken from initialize's first parameter type, so FacesContext resolves
		// under either namespace; a class without initialize gets jakarta.faces.context.
		cp.importPackage(initialize == null ? "jakarta.faces.context" : initialize.getParameterTypes()[0].getPackageName());
		if (JavassistUtil.hasDeclaredMethod(ctClass, "calculateResourceLibraryContracts")) {
			reinitializeResourceContractsOnReload(cp, ctClass);
		}
		processTagLibrary(cp, ctClass);
	}
	
	private void reinitializeResourceContractsOnReload(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		// Registered under this interface's name, the instance can be found in the application map
		// and told to reload through onUpdate.
		ctClass.addInterface(cp.get(ReloadableFaceletVDL.class.getName()));
		// volatile makes a write by onUpdate visible to any thread that later runs
		// calculateResourceLibraryContracts.
		ctClass.addField(CtField.make("private volatile boolean jrNeedsReload = false;", ctClass));
		ctClass.addMethod(CtMethod.make("public void onUpdate() {" +
                "  this.jrNeedsReload = true;" +
                "}", ctClass));
		
		for (CtConstructor c : ctClass.getDeclaredConstructors()) {
			// Only constructors that call super, not this(...), get the registration, so a chained
			// construction registers once; $1 must offer getExternalContext. A later instance
			// replaces an earlier one under the same key.
			if (c.callsSuper()) {
				c.insertBeforeBody("$1.getExternalContext().getApplicationMap().put(" +
                        "ReloadableFaceletVDL.class.getName(), " +
                        "this);");
			}
		}
		
		// Contract mappings are rebuilt lazily, on the first calculation after onUpdate. The flag is
		// cleared before the rebuild, so an onUpdate during it is kept for the next calculation.
		ctClass.getDeclaredMethod("calculateResourceLibraryContracts").insertBefore(
				"if (jrNeedsReload) {" +
                "  jrNeedsReload = false;" +
                "  _initializeContractMappings(FacesContext.getCurrentInstance().getExternalContext());" +
                "}");
	}

	// thrown to stop the scan once TagLibraryConfig.create is found; carries its argument count
	static class FoundException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int argCount;
		public FoundException(int argCount) {
			this.argCount = argCount;
		}
	}
	
	private void processTagLibrary(final ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
		final CtMethod m;
		try {
			m = ctClass.getDeclaredMethod("loadLibraries");
		} catch (NotFoundException e) {
			return;
		}
		
		try {
			// This first pass only looks. The first matching create call throws FoundException
			// with its parameter count, which ends the scan. If no call matches, nothing is thrown
			// and loadLibraries stays unchanged; a create whose method can't be resolved is passed
			// over.
			m.instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					if ("create".equals(m.getMethodName()) && m.getClassName().endsWith("TagLibraryConfig")) {
						try {
							throw new FoundException(m.getMethod().getParameterTypes().length);
						} catch (NotFoundException e) {
						}
					}
				}
			});
		} catch (FoundException e) {
			final int createArgCount = e.argCount;
			// The helper takes taglibLocation before create's own parameters, so the replacement
			// can forward $$ unchanged, and exitCreateTaglib sits in finally so it runs even when
			// create throws. Example: a count of 2 gives (String, FacesContext, URL) and
			// create(context, src); any other count gives (String, URL) and create(src).
			ctClass.addMethod(CtNewMethod.make(
					"private TagLibrary __createTagLibrary(String taglibLocation, " + 
							(createArgCount == 2 ? "FacesContext context," : "") +
                            " URL src) {" +
                            "  FacesContext ctx = FacesContext.getCurrentInstance();" +
                            "  " + TagLibraryUtil.class.getName() + ".enterCreateTaglib(taglibLocation);" +
                            "  try {" +
                            "    return TagLibraryConfig.create(" + (createArgCount == 2 ? "context, " : "") + "src);" +
                            "  } finally {" +
                            "    " + TagLibraryUtil.class.getName() + ".exitCreateTaglib();" +
                            "  }" +
                            "}", ctClass));
			
			m.addLocalVariable("__taglibLocation", cp.get(String.class.getName()));
			// The local is set at entry so it is assigned before any create; a create reached
			// before any getResource passes null as the location.
			m.insertBefore("__taglibLocation = null;");
			m.instrument(new ExprEditor() {
				public void edit(MethodCall m) throws CannotCompileException {
					// Every getResource call in loadLibraries, on any receiver, records its first
					// argument and then runs unchanged.
					if ("getResource".equals(m.getMethodName())) {
						m.replace("{" +
		                        "  __taglibLocation = $1;" +
		                        "  $_ = $proceed($$);" +
		                        "}");
					} else if ("create".equals(m.getMethodName()) && m.getClassName().endsWith("TagLibraryConfig")) {
						m.replace("{" +
		                        "  $_ = __createTagLibrary(__taglibLocation, $$);" +
		                        "}");
					}
				}
			});
		}
	}

}
