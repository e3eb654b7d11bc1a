// Stand-in for the host's Spring bean reloader: the two entries that stand for an edit being
// picked up (an XML resource, a changed class) and the calls that patched classes make meanwhile.
package org.springframework.beans;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.Resource;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;

public class JrBeanReloader {
  private static volatile boolean reloading;
  private static final List<Object[]> queuedClassChanges = Collections.synchronizedList(new ArrayList<Object[]>());

  public static boolean isReloadingBeanDefinitions() {
    return reloading;
  }

  /** The singletons of this class in that registry are destroyed once the reload is done. */
  public static void queueClassChanged(Class<?> klass, BeanDefinitionRegistry registry) {
    queuedClassChanges.add(new Object[] {klass, registry});
  }

  public static void jrDestroySingleton(JrDefaultListableBeanFactory beanFactory, String beanName) {
    beanFactory.jrDestroySingleton(beanName);
  }

  /**
   * An XML resource is (re)loaded: the generated, not framework-internal definitions that it added
   * at its last load are removed, and it is read again into the same factory.
   */
  public static synchronized void reloadResource(JrDefaultListableBeanFactory beanFactory, Resource resource) {
    String key = XmlBeanDefinitionResource.class.getName() + ":" + resource.getDescription();
    JrDefaultListableBeanFactory.BeanFactoryData data = beanFactory.getBeanFactoryData();
    reloading = true;
    try {
      data.setCurrentResource(new XmlBeanDefinitionResource(resource.getDescription()));
      @SuppressWarnings("unchecked")
      Set<String> previous = (Set<String>) data.getData(key);
      for (String beanName : previous == null ? Collections.<String>emptySet() : previous) {
        if (beanName.indexOf('#') >= 0 && !beanFactory.isFrameworkInternalBeanName(beanName) && beanFactory.containsBeanDefinition(beanName)) {
          beanFactory.jrRemoveBeanDefinition(beanName);
        }
      }
      List<String> before = Arrays.asList(beanFactory.getBeanDefinitionNames());
      new XmlBeanDefinitionReader(beanFactory).loadBeanDefinitions(resource);
      Set<String> added = new HashSet<String>(Arrays.asList(beanFactory.getBeanDefinitionNames()));
      added.removeAll(before);
      data.setData(key, added);
      for (Object[] change : queuedClassChanges) {
        if (change[1] instanceof DefaultListableBeanFactory) {
          DefaultListableBeanFactory bf = (DefaultListableBeanFactory) change[1];
          for (String beanName : bf.getBeanNamesForType((Class<?>) change[0], true, false)) {
            bf.destroySingleton(beanName);
          }
        }
      }
    } finally {
      queuedClassChanges.clear();
      reloading = false;
    }
  }

  /** A changed class is picked up: before-reload checks, then its reload listeners. */
  public static synchronized void reloadClass(Class<?> changed) {
    reloading = true;
    try {
      ReloaderFactory.getInstance().classChanged(changed);
    } finally {
      reloading = false;
    }
  }
}
