// Stand-in for the host's processor registry: processors by class name, each for one loader and
// the loaders below it.
package org.zeroturnaround.javarebel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Integration {
  private final Map<String, Object[]> processors = new ConcurrentHashMap<String, Object[]>();

  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.put(className, new Object[] {cl, processor});
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, ClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(cl, className, processor);
    }
  }

  /** The processor registered for the class, when the loader is the registered one or below it. */
  ClassBytecodeProcessor getProcessor(ClassLoader loader, String className) {
    Object[] entry = processors.get(className);
    for (ClassLoader l = loader; entry != null && l != null; l = l.getParent()) {
      if (l == entry[0]) {
        return (ClassBytecodeProcessor) entry[1];
      }
    }
    return null;
  }
}
