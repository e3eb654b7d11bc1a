package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * AbstractConfiguredSecurityBuilderCBP allows reloading of
 * spring.security.config.annotation.AbstractConfiguredSecurityBuilder class.
 */
public class AbstractConfiguredSecurityBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * BuildState is a nested class, so its '$' binary name is imported for the injected source to
   * resolve. While reloading, add() first resets the build state of a configured builder to
   * UNBUILT, so it runs as on a builder that has not been built yet.
   */
  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    cp.importPackage("org.springframework.security.config.annotation.AbstractConfiguredSecurityBuilder$BuildState");
    SpringSecurityHelper.addJrIsSpringPluginReloading(ctClass);
    ctClass.getDeclaredMethod("add").insertBefore("" +
        "if(__jrIsSpringPluginReloading() && buildState.isConfigured()) { " +
        " buildState = AbstractConfiguredSecurityBuilder$BuildState.UNBUILT;" +
        "}"
    );
  }
}
