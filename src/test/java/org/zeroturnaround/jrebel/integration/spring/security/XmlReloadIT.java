package org.zeroturnaround.jrebel.integration.spring.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;

/** XML security configuration on the 5.8 line, read and picked up through the stand-in. */
public class XmlReloadIT {
  static final String HEAD = """
      <beans xmlns="http://www.springframework.org/schema/beans"
        xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:s="http://www.springframework.org/schema/security"
        xsi:schemaLocation="http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd
          http://www.springframework.org/schema/security http://www.springframework.org/schema/security/spring-security.xsd">
      """;

  final JrDefaultListableBeanFactory bf = new JrDefaultListableBeanFactory();
  Path file;

  /** Writes the XML body to this test's resource and has the stand-in pick it up. */
  void load(String body) throws Exception {
    file = file != null ? file : Files.createTempFile("security", ".xml");
    Files.writeString(file, HEAD + body + "</beans>");
    JrBeanReloader.reloadResource(bf, new FileSystemResource(file.toFile()));
  }

  long definitionsOf(String className) {
    return Arrays.stream(bf.getBeanDefinitionNames()).filter(n -> className.equals(bf.getBeanDefinition(n).getBeanClassName())).count();
  }

  @Test
  public void globalMethodSecurityIsReadAgainAfterAnEdit() throws Exception {
    load("<s:global-method-security secured-annotations='enabled'/>");
    load("<s:global-method-security pre-post-annotations='enabled'/>");
    assertEquals(1, definitionsOf("org.springframework.security.access.intercept.aopalliance.MethodSecurityMetadataSourceAdvisor"));
  }

  @Test
  public void pluginIsNotEnabledWithoutSpringSecurity() {
    assertFalse(new SpringSecurityPlugin().checkDependencies(getClass().getClassLoader(), name -> null));
  }
}
