/*
 * Patches a Spring Security builder so that build() can run again during a reload. While
 * __jrIsSpringPluginReloading() returns true, the building flag is cleared when build() starts,
 * the doBuild() call is serialized on its target, and get calls inside getObject() yield true.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * AbstractSecurityBuilderCBP allows reloading of
 * spring.security.config.annotation.AbstractSecurityBuilder class.
 */
public class AbstractSecurityBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    // Runs before the patches because the source inserted below calls
    // __jrIsSpringPluginReloading().
    SpringSecurityHelper.addJrIsSpringPluginReloading(ctClass);
    CtMethod method = ctClass.getDeclaredMethod("build");
    // Resets the building flag at the very start of build(), before any of the original body runs.
    method.insertBefore("" +
        "if(__jrIsSpringPluginReloading()) { " +
        " building.set(false);" +
        "}"
    );
    // During a reload, builds of one instance run doBuild() one at a time, locked on the object
    // doBuild() is called on ($0). Outside a reload the call is left unchanged.
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        if (mc.getMethodName().equals("doBuild")) {
          mc.replace(
              "if (__jrIsSpringPluginReloading()) { " +
                  " synchronized($0) {" +
                  "    $_ = $proceed($$);" +
                  "  }" +
                  "} else { " +
                  " $_ = $proceed($$);" +
                  "}"
          );
        }
      }
    });
    method = ctClass.getDeclaredMethod("getObject");
    // while reloading the `building` flag is reported as true
    method.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Calls are matched by method name alone, so every call named get inside getObject() is
        // replaced.
        if (mc.getMethodName().equals("get")) {
          mc.replace(
              "if (__jrIsSpringPluginReloading()) { " +
                  " synchronized($0) {" +
                  "    $_ = true;" +
                  "  }" +
                  "} else { " +
                  " $_ = $proceed($$);" +
                  "}"
          );
        }
      }
    });
  }
}
