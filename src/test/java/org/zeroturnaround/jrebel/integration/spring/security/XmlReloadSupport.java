package org.zeroturnaround.jrebel.integration.spring.security;

import java.nio.file.Files;
import java.nio.file.Path;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;

/** One XML resource of a test, read and picked up again through the stand-in's XML entry. */
public abstract class XmlReloadSupport {
  /**
   * Declares the s prefix that every body uses.
   */
  static final String HEAD = """
      <beans xmlns="http://www.springframework.org/schema/beans"
        xmlns:xsi="http://www.w3.org/2001/XMLSchema-instance" xmlns:s="http://www.springframework.org/schema/security"
        xsi:schemaLocation="http://www.springframework.org/schema/beans http://www.springframework.org/schema/beans/spring-beans.xsd
          http://www.springframework.org/schema/security http://www.springframework.org/schema/security/spring-security.xsd">
      """;

  /**
   * JUnit 4 makes a fresh instance per test method, so each test starts with an empty factory, and
   * its loads build on each other.
   */
  protected final JrDefaultListableBeanFactory bf = new JrDefaultListableBeanFactory();
  private Path file;

  /** Writes the XML body to this test's resource and has the stand-in pick it up. */
  protected void load(String body) throws Exception {
    // Created on the first load and then reused, so every load has the same resource description,
    // which the reloader keys on.
    file = file != null ? file : Files.createTempFile("security", ".xml");
    Files.writeString(file, HEAD + body + "</beans>");
    JrBeanReloader.reloadResource(bf, new FileSystemResource(file.toFile()));
  }

  /** The filter chain map of the 2.0 and 3.0 proxy, as its bean definition holds it. */
  protected String filterChainMap() {
    // A missing bean throws. A missing filterChainMap property gives null from getPropertyValue,
    // and getValue then throws NullPointerException.
    return String.valueOf(bf.getMergedBeanDefinition("springSecurityFilterChain").getPropertyValues().getPropertyValue("filterChainMap").getValue());
  }
}
