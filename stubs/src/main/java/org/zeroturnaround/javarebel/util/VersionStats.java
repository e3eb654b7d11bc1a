// Stand-in for the host SDK's version statistics: versions recorded by name.
package org.zeroturnaround.javarebel.util;

import java.net.JarURLConnection;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;

public class VersionStats {
  private static final Map<String, String> VERSIONS = new ConcurrentHashMap<String, String>();

  /** Records the Implementation-Version, else the Bundle-Version, of the jar holding the class. */
  public static void reportAnyManifestVersion(String name, Class<?> cls) {
    try {
      URLConnection c = cls.getResource(cls.getSimpleName() + ".class").openConnection();
      if (c instanceof JarURLConnection && ((JarURLConnection) c).getManifest() != null) {
        Attributes attributes = ((JarURLConnection) c).getManifest().getMainAttributes();
        String version = attributes.getValue("Implementation-Version");
        version = version != null ? version : attributes.getValue("Bundle-Version");
        if (version != null) {
          VERSIONS.put(name, version);
        }
      }
    } catch (Exception e) {
      // no readable manifest: nothing is recorded
    }
  }

  public static String getVersion(String name) {
    return VERSIONS.get(name);
  }
}
