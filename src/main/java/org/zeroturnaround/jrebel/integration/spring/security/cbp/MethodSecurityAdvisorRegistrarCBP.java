/*
 * Rewrites each `registerBeanDefinition` call inside `registerAsAdvisor` so that, just before the
 * original registration runs, the bean name (`$1`) is recorded on the call target (`$0`), but only
 * when that target is a `JrDefaultListableBeanFactory`. Any other registry receives the call
 * exactly as before, and the original return value is passed through.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Marks bean names registered by <tt>registerAsAdvisor</tt> as framework internal in
 * <tt>JrDefaultListableBeanFactory</tt>.
 */
public class MethodSecurityAdvisorRegistrarCBP extends
    CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Needed so that `JrDefaultListableBeanFactory` resolves by its short name when the
    // replacement is compiled.
    cp.importPackage("org.springframework.beans");
    ctClass.getDeclaredMethod("registerAsAdvisor").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("registerBeanDefinition".equals(m.getMethodName())) {
          m.replace(
              "if ($0 instanceof JrDefaultListableBeanFactory) {" +
              "  ((JrDefaultListableBeanFactory)$0).addFrameworkInternalBeanName($1);" +
              "}" +
              "$_ = $proceed($$);"
          );
        }
      }
    });
  }
}
