package org.zeroturnaround.jrebel.integration.springSecurity.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

/**
 * Handles the GlobalMethodSecurityBeanDefinitionParser from the old
 * org.springframework.security.config package.
 */
public class GlobalMethodSecurityBeanDefinitionParserCBPOld extends AbstractSpringSecurityCBP {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The helper is added first because the code inserted next calls it.
    addJrIsSpringPluginReloading(cp, ctClass);
    patchRegisterDelegatingMethodDefinitionSource(cp, ctClass);
  }

  /**
   * Remove old delegating method definition source bean definition when reloading.
   */
  private void patchRegisterDelegatingMethodDefinitionSource(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Without removeBeanDefinition the old definition cannot be dropped, so the method is left
    // unchanged.
    if (!isRemoveBeanAvailable(cp)) {
      return;
    }

    // A missing method leaves the class with only the helper added; no exception reaches the
    // caller.
    try {
      CtMethod m = ctClass.getDeclaredMethod("registerDelegatingMethodDefinitionSource");
      // remove old bean definition in case of reloading
      m.insertBefore(
          "String beanName = org.springframework.security.config.BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE;" +
          "if (__jrIsSpringPluginReloading()) { " +
          " if ($1.getRegistry().containsBeanDefinition(beanName)) { " +
          "    $1.getRegistry().removeBeanDefinition(org.springframework.security.config.BeanIds.DELEGATING_METHOD_DEFINITION_SOURCE); " +
          " }" +
          "}"
      );
    } catch (NotFoundException e) {
      // This method may not exist depending on what version of Spring Security is used
      // so ignore if it's missing
    }
  }
}
