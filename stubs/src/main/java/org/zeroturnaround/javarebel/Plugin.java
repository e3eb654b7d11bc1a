// Stand-in for the host SDK's plug-in contract: the host calls checkDependencies, then preinit.
package org.zeroturnaround.javarebel;

public interface Plugin {
  void preinit();

  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);

  String getName();
}
