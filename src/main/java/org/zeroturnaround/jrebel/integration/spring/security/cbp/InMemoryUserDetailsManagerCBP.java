/*
 * Patches `createUser` and `updateUser` so that their calls to `isTrue`, an assertion, are skipped
 * while the `SPRING_SECURITY_AUTH` monitor is active, and run unchanged otherwise; both methods
 * must be declared by the class or `process` throws.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class InMemoryUserDetailsManagerCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool classPool, ClassLoader classLoader, CtClass ctClass) throws Exception {
    // Lets the injected snippet name `MonitorUtil` without its package.
    classPool.importPackage("org.zeroturnaround.javarebel.integration.util");
    passWhileReloading(ctClass, "createUser");
    passWhileReloading(ctClass, "updateUser");
  }

  /**
   * Replaces every call named `isTrue` in the given method, whatever its target, and throws
   * `NotFoundException` when the method is not declared.
   */
  private void passWhileReloading(CtClass ctClass, String methodName) throws NotFoundException, CannotCompileException {
    final CtMethod method = ctClass.getDeclaredMethod(methodName);
    method.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall mc) throws CannotCompileException {
        // skip the assertion while the SPRING_SECURITY_AUTH monitor is active
        if (mc.getMethodName().equals("isTrue")) {
          mc.replace("if(!MonitorUtil.isActive(\"SPRING_SECURITY_AUTH\")) { " +
                     "  $proceed($$); " +
                     "}");
        }
      }
    });
  }
}
