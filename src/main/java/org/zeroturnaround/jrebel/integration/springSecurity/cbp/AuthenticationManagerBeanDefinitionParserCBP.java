/*
 * Patches the authentication-manager parser so that, during a Spring plugin reload, parse returns
 * null at once if the authentication manager bean is already registered. When removeBeanDefinition
 * is unavailable, parse is left unchanged.
 */
package org.zeroturnaround.jrebel.integration.springSecurity.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;

/**
 * Skips parsing <authentication-manager> again while the Spring plugin is reloading
 * and the authentication manager bean is already registered.
 */
public class AuthenticationManagerBeanDefinitionParserCBP extends AbstractSpringSecurityCBP {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // This must run before patchParse, because the inserted source calls
    // __jrIsSpringPluginReloading and could not compile without it.
    addJrIsSpringPluginReloading(cp, ctClass);
    patchParse(cp, ctClass);
  }

  private void patchParse(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    if (!isRemoveBeanAvailable(cp)) {
      return;
    }

    CtMethod m = ctClass.getDeclaredMethod("parse");

    // $2 is parse's second argument, and its getRegistry() gives the bean registry. Outside a
    // reload, or when the bean is absent, the original body runs as before.
    m.insertBefore(
        "String beanName = org.springframework.security.config.BeanIds.AUTHENTICATION_MANAGER;" +
        "if (__jrIsSpringPluginReloading()) { " +
        " if ($2.getRegistry().containsBeanDefinition(beanName)) { "+
        "    return null; " +
        " } " +
        "} "
    );
  }

}
