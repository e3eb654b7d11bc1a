/*
 * Registers bytecode processors that patch Spring Security classes, plus one Spring autowiring
 * class, so that security configuration can be applied again when the application reloads.
 * preinit() ties each target class name to one processor, and every registration uses the plugin's
 * own class loader. checkDependencies() decides whether the plugin applies by looking for Spring
 * Security marker classes. The remaining getters return fixed metadata.
 */
package org.zeroturnaround.jrebel.integration.spring.security;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.AbstractConfiguredSecurityBuilderCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.AbstractSecurityBuilderCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.AuthenticationConfigBuilderCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.AuthenticationManagerBeanDefinitionParserCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.AutowiredMethodElementCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.DelegatingMethodSecurityMetadataSourceCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.GlobalMethodSecurityBeanDefinitionParserCBPNew;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.GlobalMethodSecurityBeanDefinitionParserCBPOld;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.HttpSecurityBeanDefinitionParserCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.InMemoryUserDetailsManagerCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.MethodSecurityAdvisorRegistrarCBP;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.SecurityContextImplCBP;

public class SpringSecurityPlugin implements Plugin {

  /**
   * Only registers processors. Each one is tied to a fully qualified class name, and a nested
   * class is named with '$', as for AutowiredMethodElement.
   */
  public void preinit() {
    // This same loader is passed with every registration below.
    ClassLoader cl = SpringSecurityPlugin.class.getClassLoader();
    Integration integration = IntegrationFactory.getInstance();
    // The old and new package layouts of this parser get separate processors because they patch
    // different methods: registerDelegatingMethodDefinitionSource in the old one and
    // registerAdvisor in the new one.
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.GlobalMethodSecurityBeanDefinitionParser", new GlobalMethodSecurityBeanDefinitionParserCBPOld());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.method.GlobalMethodSecurityBeanDefinitionParser", new GlobalMethodSecurityBeanDefinitionParserCBPNew());
    // The array form registers a single processor for both package names of the same class.
    integration.addIntegrationProcessor(cl, new String[] {"org.springframework.security.config.HttpSecurityBeanDefinitionParser",
        "org.springframework.security.config.http.HttpSecurityBeanDefinitionParser"}, new HttpSecurityBeanDefinitionParserCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.authentication.AuthenticationManagerBeanDefinitionParser", new AuthenticationManagerBeanDefinitionParserCBP());
    
    // These processors go beyond the XML parsers above. They cover the annotation builders, the
    // in-memory user store, the security context, the authentication config builder and a Spring
    // core autowiring element.
    integration.addIntegrationProcessor(cl, "org.springframework.security.access.method.DelegatingMethodSecurityMetadataSource", new DelegatingMethodSecurityMetadataSourceCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.annotation.AbstractConfiguredSecurityBuilder", new AbstractConfiguredSecurityBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.annotation.AbstractSecurityBuilder", new AbstractSecurityBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.provisioning.InMemoryUserDetailsManager", new InMemoryUserDetailsManagerCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor$AutowiredMethodElement", new AutowiredMethodElementCBP());
    integration.addIntegrationProcessor(cl, new String[]{"org.springframework.security.context.SecurityContextImpl", "org.springframework.security.core.context.SecurityContextImpl"}, new SecurityContextImplCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.http.AuthenticationConfigBuilder", new AuthenticationConfigBuilderCBP());
    integration.addIntegrationProcessor(cl, "org.springframework.security.config.annotation.method.configuration.MethodSecurityAdvisorRegistrar", new MethodSecurityAdvisorRegistrarCBP());
  }

  /**
   * Returns true if any one of the three marker classes is found through crs. For example, a
   * classpath that has only the older org.springframework.security.context package fails the first
   * test and passes the second.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return
      crs.getClassResource("org.springframework.security.core.context.SecurityContextHolder") != null ||
      crs.getClassResource("org.springframework.security.context.SecurityContextHolder") != null ||
      crs.getClassResource("org.springframework.security.config.http.AuthenticationConfigBuilder") != null;
  }

  /**
   * No author is reported, and getWebsite() also returns null.
   */
  public String getAuthor() {
    return null;
  }

  /**
   * An HTML list item in which the angle brackets around http are written as entities, so they
   * show as text.
   */
  public String getDescription() {
    return "<li>Handles adding/editing of annotation-based security checks. " +
      "Handles adding/modifying/removing of &lt;http&gt; blocks in xml configuration files</li>";
  }

  /**
   * A fixed id, separate from the display name returned by getName().
   */
  public String getId() {
    return "spring_plugin";
  }

  public String getName() {
    return "Spring Security plugin";
  }

  public String getWebsite() {
    return null;
  }

}
