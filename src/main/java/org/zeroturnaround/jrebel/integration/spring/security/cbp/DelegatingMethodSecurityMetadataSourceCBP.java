/*
 * Clears the attribute cache of each instance whenever before-reload checks run. Every constructor
 * registers the new instance as a before-reload check, and the added run() empties attributeCache.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class DelegatingMethodSecurityMetadataSourceCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.javarebel");
    // Makes the class a Runnable, matching the run() added below, so that this can be passed to
    // addBeforeReloadCheck.
    ctClass.addInterface(cp.get(Runnable.class.getName()));
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // insertAfter places the call at the end of each constructor, after field initializers such
      // as the one for attributeCache have run.
      cs[i].insertAfter(
              "ReloaderFactory.getInstance().addBeforeReloadCheck(this);");
    }
    ctClass.addMethod(CtNewMethod.make(
              "public void run() {" +
                      "   attributeCache.clear();" +
                      "}", ctClass));
  }
}
