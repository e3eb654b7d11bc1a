/*
 * Static helpers shared by the Spring Security processors: a check on whether the registry API
 * allows removing bean definitions, and two generators that add static probe methods to a class
 * being transformed.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public abstract class SpringSecurityHelper {
  /**
   * Checks whether <tt>BeanDefinitionRegistry</tt> declares <tt>removeBeanDefinition</tt>.
   */
  public static boolean isRemoveBeanAvailable(ClassPool cp) {
    // `getOrNull` yields null when the class is absent from the pool, and the check then answers
    // false.
    CtClass registry = cp.getOrNull("org.springframework.beans.factory.support.BeanDefinitionRegistry");
    // Only methods declared on `BeanDefinitionRegistry` itself are checked.
    return registry != null && JavassistUtil.hasDeclaredMethod(registry, "removeBeanDefinition");
  }

  public static void addJrIsSpringPluginReloading(CtClass ctClass) throws CannotCompileException {
     // The generated method first loads `JrBeanReloader` through `Class.forName`, so a patched
     // class still runs when that class cannot be found and then reports false; otherwise it
     // returns the reloader's `isReloadingBeanDefinitions` flag.
     ctClass.addMethod(CtNewMethod.make(
        "public static boolean __jrIsSpringPluginReloading() { " +
        " try { " +
        "   Class.forName(\"org.springframework.beans.JrBeanReloader\"); " +
        "   return org.springframework.beans.JrBeanReloader.isReloadingBeanDefinitions();" +
        " } catch (ClassNotFoundException e) { " +
        "   return false; " +
        " } " +
       "}",
         ctClass));
  }
  
  public static void addJrIsSpringPluginPresent(CtClass ctClass) throws CannotCompileException {
    // Uses the same `Class.forName` probe, but reports only whether `JrBeanReloader` can be
    // loaded, not whether a reload is in progress.
    ctClass.addMethod(CtNewMethod.make(
       "public static boolean __jrIsSpringPluginPresent() { " +
       " try { " +
       "   Class.forName(\"org.springframework.beans.JrBeanReloader\"); " +
       "   return true; " +
       " } catch (ClassNotFoundException e) { " +
       "   return false; " +
       " } " +
      "}",
        ctClass));
  }
}
