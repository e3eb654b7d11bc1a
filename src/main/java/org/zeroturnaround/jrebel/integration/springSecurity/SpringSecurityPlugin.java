/*
 * Registers JRebel class bytecode processors for Spring Security's XML configuration parsers,
 * covering global method security, HTTP security and the authentication manager. preinit does the
 * registration, keyed by fully qualified class name and bound to this plugin's class loader, while
 * checkDependencies reports the plugin usable only when the SecurityContextHolder class resource
 * can be found. The remaining methods supply fixed metadata.
 */
package org.zeroturnaround.jrebel.integration.springSecurity;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.springSecurity.cbp.AuthenticationManagerBeanDefinitionParserCBP;
import org.zeroturnaround.jrebel.integration.springSecurity.cbp.GlobalMethodSecurityBeanDefinitionParserCBPNew;
import org.zeroturnaround.jrebel.integration.springSecurity.cbp.GlobalMethodSecurityBeanDefinitionParserCBPOld;
import org.zeroturnaround.jrebel.integration.springSecurity.cbp.HttpSecurityBeanDefinitionParserCBP;

public class SpringSecurityPlugin implements Plugin {

  public void preinit() {
    // The processors below are registered against the plugin's own class loader.
    ClassLoader cl = SpringSecurityPlugin.class.getClassLoader();

    Integration integration = IntegrationFactory.getInstance();
    // The method security parser appears under two package names, so each name gets its own
    // processor variant rather than one shared processor.
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.GlobalMethodSecurityBeanDefinitionParser", new GlobalMethodSecurityBeanDefinitionParserCBPOld());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.method.GlobalMethodSecurityBeanDefinitionParser", new GlobalMethodSecurityBeanDefinitionParserCBPNew());
    // Unlike the neighbouring calls, one processor instance covers both package names of the HTTP
    // parser, passed as a name array.
    integration.addIntegrationProcessor(cl, new String[] { "org.springframework.security.config.HttpSecurityBeanDefinitionParser", "org.springframework.security.config.http.HttpSecurityBeanDefinitionParser" }, new HttpSecurityBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.authentication.AuthenticationManagerBeanDefinitionParser", new AuthenticationManagerBeanDefinitionParserCBP());
  }

  public boolean checkDependencies(ClassLoader classLoader, ClassResourceSource crs) {
    // Looks the class up as a resource through crs instead of loading it; a null result means the
    // Spring Security core class is absent and the plugin reports false.
    if (crs.getClassResource("org.springframework.security.core.context.SecurityContextHolder") != null) {
      return true;
    } else {
      return false;
    }
  }

  public String getAuthor() {
    // The author, name, website and version getters all return null; only the description and id
    // carry values.
    return null;
  }

  public String getDescription() {
    return "Handles duplicates / replaces old services when JRebel Spring plugin is initializing new messaging services.";
  }

  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

  public String getSupportedVersions() {
    return null;
  }

  public String getTestedVersions() {
    return null;
  }
}
