/*
 * Gives Spring Security bytecode processors two shared Javassist helpers. One checks whether the
 * loaded Spring's BeanDefinitionRegistry declares removeBeanDefinition. The other adds a static
 * method to the patched class that reports whether the Spring bean reloader is reloading
 * definitions right now. A subclass adds that method first, then guards its own patch with the
 * check.
 */
package org.zeroturnaround.jrebel.integration.springSecurity.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public abstract class AbstractSpringSecurityCBP extends JavassistClassBytecodeProcessor {


  //source expression for the logger this plugin is using
  protected static final String LOG = org.zeroturnaround.javarebel.LoggerFactory.class.getName()+".getInstance().productPrefix(\"Spring-Security\")";

  /**
   * Matches by name only, so any overload counts. If the registry interface itself is missing from
   * the pool, cp.get throws NotFoundException to the caller instead of returning false.
   */
  protected boolean isRemoveBeanAvailable(ClassPool cp) throws NotFoundException {
    CtClass beanDefinitionRegistryClass = cp.get("org.springframework.beans.factory.support.BeanDefinitionRegistry");

    try {
      beanDefinitionRegistryClass.getDeclaredMethod("removeBeanDefinition");
    } catch (NotFoundException e) {
      return false;
    }

    return true;
  }

  /**
   * Adds the __jrIsSpringPluginReloading() method, that is used to understand
   * that Spring plugin is reloading beans definitions now.
   */
  protected void addJrIsSpringPluginReloading(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // Class.forName runs first so that, when the reloader class cannot be loaded, the thrown
    // exception is caught and the generated method returns false.
    ctClass.addMethod(CtNewMethod.make(
        "public static boolean __jrIsSpringPluginReloading() { " +
        " try { " +
        "   Class.forName(\"" + org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader.class.getName() + "\");" +
        "    return " + org.zeroturnaround.javarebel.integration.spring.SpringBeanReloader.class.getName() + ".isReloadingBeanDefinitions();" +
        "  } catch (Exception e) {" +
        "    return false;" +
        "  } " +
        "}",
        ctClass));
  }

}
