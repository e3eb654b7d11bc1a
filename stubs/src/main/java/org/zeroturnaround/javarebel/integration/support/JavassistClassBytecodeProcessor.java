// Stand-in for the host SDK's javassist processor: the loading class becomes a CtClass in a pool
// over its class loader and the host's own classes, and its new bytes are handed back.
package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;

public abstract class JavassistClassBytecodeProcessor implements ClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  public byte[] process(ClassLoader cl, String className, byte[] bytecode) {
    return transform(classPool(cl), cl, bytecode);
  }

  static ClassPool classPool(ClassLoader cl) {
    ClassPool cp = new ClassPool();
    cp.appendClassPath(new LoaderClassPath(cl));
    cp.appendClassPath(new ClassClassPath(JavassistClassBytecodeProcessor.class));
    return cp;
  }

  byte[] transform(ClassPool cp, ClassLoader cl, byte[] bytecode) {
    try {
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytecode));
      process(cp, cl, ctClass);
      return ctClass.toBytecode();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }
}
