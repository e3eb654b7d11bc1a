/*
 * Lets this parser run again during a reload without failing on its "already registered" check.
 * process() patches parse() only when SpringSecurityHelper.isRemoveBeanAvailable(cp) is true, and
 * the caching policy is keyed on that same flag.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * AuthenticationManagerBeanDefinitionParserCBP allows reloading of
 * spring.security.config.authentication.AuthenticationManagerBeanDefinitionParser class.
 */
public class AuthenticationManagerBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
     // When the flag is false, the class is returned with no change at all, not even the helper
     // method.
     if(!SpringSecurityHelper.isRemoveBeanAvailable(cp)){
         return;
     }

    // Must run before patchParse because the replacement source calls
    // __jrIsSpringPluginReloading().
    SpringSecurityHelper.addJrIsSpringPluginReloading(ctClass);
    patchParse(ctClass);
  }

  private void patchParse(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.getDeclaredMethod("parse").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // While reloading, only the Assert.state check in parse() whose message is
        // "AuthenticationManager has already been registered!" is skipped. All other checks, and
        // every check outside a reload, still run.
        if ("state".equals(m.getMethodName()) && m.getClassName().endsWith("Assert")) {
          // $2 is the message argument of Assert.state. When the check is skipped, the call does
          // not run at all, so its condition is never tested.
          m.replace("if (!__jrIsSpringPluginReloading() || !$2.equals(\"AuthenticationManager has already been registered!\")) {" +
              "  $proceed($$);" +
              "}");
        }
      }
    });
  }
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Caches processed bytecode per flag value, so a patched result is never reused where the flag
    // is false, and an unpatched one is never reused where it is true.
    return CachingPolicy.keyOnFlags(SpringSecurityHelper.isRemoveBeanAvailable(cp));
  }
}
