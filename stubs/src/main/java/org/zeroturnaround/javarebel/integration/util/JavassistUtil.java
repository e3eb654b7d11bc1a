// Stand-in for the host SDK's javassist helpers.
package org.zeroturnaround.javarebel.integration.util;

import javassist.CtClass;
import javassist.CtMethod;

public class JavassistUtil {
  public static boolean hasDeclaredMethod(CtClass ctClass, String name) {
    return getDeclaredMethod(ctClass, name) != null;
  }

  /** The first method of that name that the class declares, or null. */
  public static CtMethod getDeclaredMethod(CtClass ctClass, String name) {
    for (CtMethod m : ctClass.getDeclaredMethods()) {
      if (m.getName().equals(name)) {
        return m;
      }
    }
    return null;
  }
}
