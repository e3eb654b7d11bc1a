// Stand-in for the host SDK's processing helpers over one CtClass.
package org.zeroturnaround.javarebel.integration.support;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;

public class CBPs {
  private final CtClass ctClass;

  private CBPs(CtClass ctClass) {
    this.ctClass = ctClass;
  }

  public static CBPs process(ClassPool cp, CtClass ctClass) {
    return new CBPs(ctClass);
  }

  /** Inserts the source at the end of each constructor that calls super, not this. */
  public void insertAfterLeafCtors(String src) throws CannotCompileException {
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      if (c.callsSuper()) {
        c.insertAfter(src);
      }
    }
  }
}
