/*
 * Makes createKey() return the same key across reloads. The original method is copied to
 * __createKey, and its body is replaced by a wrapper. The wrapper stores the first key in the bean
 * factory's data under the class name plus ".key" and returns that stored key on later calls.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

public class AuthenticationConfigBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Adds org.springframework.beans to the packages searched when the new body is compiled.
    cp.importPackage("org.springframework.beans");

    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "createKey");
    // Versions without createKey are left unpatched.
    if (m == null) {
      return;
    }

    SpringSecurityHelper.addJrIsSpringPluginPresent(ctClass);
    // The copy is taken before setBody, so __createKey keeps the original logic. For example, the
    // first call makes key A and stores it, and a later call makes B but returns A. Without the
    // plugin or a bean factory, the freshly made key is returned.
    ctClass.addMethod(CtNewMethod.copy(m, "__createKey", ctClass, null));

    final String className = ctClass.getName();

    // the first generated key is stored in the bean factory and reused afterwards
    m.setBody("{" +
        "  String key = __createKey($$);" +
        "  if (__jrIsSpringPluginPresent()) {" +
        "    JrDefaultListableBeanFactory beanFactory = JrDefaultListableBeanFactoryUtil.getBeanFactory(pc);" +
        "    if (beanFactory != null) {" +
        "      String value = (String) beanFactory.getBeanFactoryData().getData(\"" + className + ".key\");" +
        "      if (value != null) {" +
        "        key = value;" +
        "      }" +
        "      else {" +
        "        beanFactory.getBeanFactoryData().setData(\"" + className + ".key\", key);" +
        "      }" +
        "    }" +
        "  }" +
        "  return key;" +
        "}"
    );
  }
}
