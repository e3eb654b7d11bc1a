/*
 * Appends a call to the constructors chosen by `insertAfterLeafCtors`, so that constructing the
 * security context reports the spring-security manifest version, looked up from the processed
 * class itself.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CBPs;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class SecurityContextImplCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Capture the version of the Spring Security framework
    cp.importPackage(VersionStats.class.getName());
    // The class name is baked into the source as a class literal, so the report refers to the
    // transformed class.
    CBPs.process(cp, ctClass).insertAfterLeafCtors("{ VersionStats.reportAnyManifestVersion(\"spring-security\", " + ctClass.getName() + ".class); }");
  }
}
