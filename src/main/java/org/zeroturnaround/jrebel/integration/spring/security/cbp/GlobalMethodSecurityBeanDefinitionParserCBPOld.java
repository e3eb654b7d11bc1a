/*
 * Counterpart for the older package's parser. During a reload, the
 * DELEGATING_METHOD_DEFINITION_SOURCE bean definition is removed before
 * registerDelegatingMethodDefinitionSource runs, so it can be registered again. Nothing is patched
 * when isRemoveBeanAvailable(cp) is false.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Plugin for spring.security.config.GlobalMethodSecurityBeanDefinitionParser class.
 */
public class GlobalMethodSecurityBeanDefinitionParserCBPOld extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if(!SpringSecurityHelper.isRemoveBeanAvailable(cp)){
         return;
     }

    // The helper is added even when registerDelegatingMethodDefinitionSource is absent, because
    // that lookup happens afterwards and its failure is caught.
    SpringSecurityHelper.addJrIsSpringPluginReloading(ctClass);
    patchRegisterDelegatingMethodDefinitionSource(ctClass);
  }

  private void patchRegisterDelegatingMethodDefinitionSource(CtClass ctClass) throws CannotCompileException {
    try {
      CtMethod m = ctClass.getDeclaredMethod("registerDelegatingMethodDefinitionSource");
      // Removes the definition only while reloading and only if the registry holds the bean.
      // Unlike the newer parser's patch, this one writes no log line.
      m.insertBefore(
          "String beanName = org.springframework.security.config.BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE;" +
          "if (__jrIsSpringPluginReloading()) {" +
          "  if ($1.getRegistry().containsBeanDefinition(beanName)) { " +
          "    $1.getRegistry().removeBeanDefinition(org.springframework.security.config.BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE); " +
          " }" +
          "}"
      );
    }
    catch (NotFoundException e) {
      // method not present in this version, nothing to patch
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // keyOnFlags uses the same flag that process() tests, so a cached result always matches
    // whether the patch was applied.
    return CachingPolicy.keyOnFlags(SpringSecurityHelper.isRemoveBeanAvailable(cp));
  }


}
