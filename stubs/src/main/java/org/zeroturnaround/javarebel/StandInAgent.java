// Stand-in for the host agent: loads the plug-ins named by -Drebel.plugins and hands each loading
// class that has a registered processor to that processor.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.jar.JarFile;

public class StandInAgent implements ClassFileTransformer {
  private static final Logger LOG = LoggerFactory.getInstance();

  public static void premain(String args, Instrumentation inst) {
    inst.addTransformer(new StandInAgent());
    final ClassLoader system = ClassLoader.getSystemClassLoader();
    ClassResourceSource crs = new ClassResourceSource() {
      public URL getClassResource(String className) {
        return system.getResource(className.replace('.', '/') + ".class");
      }
    };
    for (String path : System.getProperty("rebel.plugins", "").split(",")) {
      if (path.trim().length() == 0) {
        continue;
      }
      try {
        JarFile jar = new JarFile(path.trim());
        inst.appendToSystemClassLoaderSearch(jar);
        String name = jar.getManifest().getMainAttributes().getValue("JavaRebel-Plugin");
        Plugin plugin = (Plugin) Class.forName(name, true, system).newInstance();
        if (plugin.checkDependencies(system, crs)) {
          plugin.preinit();
          LOG.infoEcho("Plugin started: " + plugin.getName() + " (" + path.trim() + ")");
        } else {
          LOG.infoEcho("Plugin not enabled, its dependencies are not visible: " + plugin.getName());
        }
      } catch (Exception e) {
        LOG.errorEcho("Could not load plugin " + path.trim());
        LOG.error(e);
      }
    }
  }

  public byte[] transform(ClassLoader loader, String className, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
    if (loader == null || className == null) {
      return null;
    }
    String name = className.replace('/', '.');
    ClassBytecodeProcessor processor = IntegrationFactory.getInstance().getProcessor(loader, name);
    if (processor == null) {
      return null;
    }
    try {
      byte[] result = processor.process(loader, name, bytes);
      LOG.infoEcho("Patched " + name + " with " + processor.getClass().getSimpleName());
      return result;
    } catch (Throwable e) {
      LOG.errorEcho("Processor " + processor.getClass().getName() + " failed on " + name);
      LOG.error(e);
      return null;
    }
  }
}
