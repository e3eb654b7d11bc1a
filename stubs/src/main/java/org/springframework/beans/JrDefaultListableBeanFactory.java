// Stand-in for what the host makes of Spring's DefaultListableBeanFactory: a factory with data of
// the host's, the resource being read, and bean names marked framework-internal.
package org.springframework.beans;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.zeroturnaround.javarebel.integration.spring.beans.XmlBeanDefinitionResource;

public class JrDefaultListableBeanFactory extends DefaultListableBeanFactory {
  private final BeanFactoryData beanFactoryData = new BeanFactoryData();
  private final Set<String> frameworkInternalBeanNames = Collections.synchronizedSet(new HashSet<String>());

  public BeanFactoryData getBeanFactoryData() {
    return beanFactoryData;
  }

  public void jrDestroySingleton(String beanName) {
    destroySingleton(beanName);
  }

  public void jrRemoveBeanDefinition(String beanName) {
    removeBeanDefinition(beanName);
  }

  public void addFrameworkInternalBeanName(String beanName) {
    frameworkInternalBeanNames.add(beanName);
  }

  public boolean isFrameworkInternalBeanName(String beanName) {
    return frameworkInternalBeanNames.contains(beanName);
  }

  public static class BeanFactoryData {
    private final Map<String, Object> data = Collections.synchronizedMap(new HashMap<String, Object>());
    private volatile XmlBeanDefinitionResource currentResource;

    public XmlBeanDefinitionResource getCurrentResource() {
      return currentResource;
    }

    void setCurrentResource(XmlBeanDefinitionResource currentResource) {
      this.currentResource = currentResource;
    }

    public Object getData(String key) {
      return data.get(key);
    }

    public void setData(String key, Object value) {
      data.put(key, value);
    }
  }
}
