/*
 * During a reload, removes the existing method security advisor bean definition before
 * registerAdvisor runs, so the parser can register it again. The patch is applied only when
 * isRemoveBeanAvailable(cp) is true, and caching is keyed on that flag.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Plugin for spring.security.config.method.GlobalMethodSecurityBeanDefinitionParser class.
 */
public class GlobalMethodSecurityBeanDefinitionParserCBPNew extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * This is source text, not a logger. It is spliced into the injected code, which is why
   * LoggerFactory is written by its fully qualified name.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Spring-Security\")";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if(!SpringSecurityHelper.isRemoveBeanAvailable(cp)){
         return;
     }

    SpringSecurityHelper.addJrIsSpringPluginReloading(ctClass);
    patchRegisterAdvisor(cp, ctClass);
  }

  private void patchRegisterAdvisor(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // $1 is the first parameter of registerAdvisor. The definition is removed only while reloading
    // and only if the registry already holds that bean name, so a normal first registration is
    // untouched.
    ctClass.getDeclaredMethod("registerAdvisor").insertBefore(
        "String beanName = org.springframework.security.config.BeanIds.METHOD_SECURITY_METADATA_SOURCE_ADVISOR;" +
        "if (__jrIsSpringPluginReloading()) {" +
        "  if ($1.getRegistry().containsBeanDefinition(beanName)) { " +
        LOG + ".log(\"Removing old <global-method-security> definition from register\");" +
        "    $1.getRegistry().removeBeanDefinition(beanName); " +
        "\t } " +
        "} "
    );
  }
  
  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Uses the same flag that process() tests, so patched and unpatched results are cached
    // separately.
    return CachingPolicy.keyOnFlags(SpringSecurityHelper.isRemoveBeanAvailable(cp));
  }
}
