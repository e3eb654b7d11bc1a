// Stand-in for the host SDK's view of the class files that a class loader can see.
package org.zeroturnaround.javarebel;

import java.net.URL;

public interface ClassResourceSource {
  /** The class file of the named class, or null when it is not visible. */
  URL getClassResource(String className);
}
