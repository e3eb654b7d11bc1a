/*
 * Base for Javassist bytecode processors that patch Spring Security classes. It gives subclasses a
 * logging expression for generated code, a check for bean removal support, and helpers that add
 * static probe methods to the class being patched. The probes look up JrBeanReloader by name at
 * run time, so patched code still loads when that class is absent.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public abstract class AbstractSpringSecurityCBP extends JavassistClassBytecodeProcessor {
  /**
   * Java source text of an expression, meant to be spliced into generated code, not a logger
   * object.
   */
  protected static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Spring-Security\")";

  protected boolean isRemoveBeanAvailable(ClassPool cp) throws NotFoundException {
    CtClass beanDefinitionRegistryClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionRegistry");
    try {
      // Matches by name alone, so any overload counts; a missing registry class throws rather than
      // returning false.
      beanDefinitionRegistryClass.getDeclaredMethod("removeBeanDefinition");
      return true;
    } catch (NotFoundException e) {
      return false;
    }
  }

  protected void addJrIsSpringPluginReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Class.forName runs first, so a missing reloader yields false before the static call is
    // reached.
    ctClass.addMethod(CtNewMethod.make(
        "public static boolean __jrIsSpringPluginReloading() {" +
            "  try {" +
            "    Class.forName(\"org.springframework.beans.JrBeanReloader\");" +
            "    return org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions();" +
            "  } catch (ClassNotFoundException e) {" +
            "    return false;" +
            "  } " +
            "}", ctClass));
  }

  protected void addJrIsSpringPluginPresent(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Presence only; unlike the reloading probe, it returns true even when no reload is in
    // progress.
    ctClass.addMethod(CtNewMethod.make(
        "public static boolean __jrIsSpringPluginPresent() {" +
            "  try {" +
            "    Class.forName(\"org.springframework.beans.JrBeanReloader\");" +
            "    return true;" +
            "  } catch (ClassNotFoundException e) {" +
            "    return false;" +
            "  } " +
            "}", ctClass));
  }

}
