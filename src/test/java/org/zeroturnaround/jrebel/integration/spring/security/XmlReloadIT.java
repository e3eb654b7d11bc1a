/*
 * Checks that Spring Security 5.8 XML configuration is picked up again after an edit. Each load
 * writes the full document to the same temporary file and runs reloadResource on the shared
 * factory bf. The tests then read the filter chains or the beans that the new load produced.
 */
package org.zeroturnaround.jrebel.integration.spring.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.security.authentication.AnonymousAuthenticationProvider;
import org.springframework.security.core.context.SecurityContextImpl;
import org.springframework.security.web.FilterChainProxy;
import org.zeroturnaround.javarebel.util.VersionStats;

/** XML security configuration on the 5.8 line, read and picked up through the stand-in. */
public class XmlReloadIT extends XmlReloadSupport {
  /**
   * There are two unnamed chains and one in-memory user; the tests edit the patterns by plain text
   * replacement.
   */
  static final String HTTP = """
      <s:http pattern="/a/**"><s:http-basic/></s:http>
      <s:http pattern="/b/**"><s:form-login/></s:http>
      <s:authentication-manager><s:authentication-provider><s:user-service>
        <s:user name="u" password="{noop}p" authorities="ROLE_A"/>
      </s:user-service></s:authentication-provider></s:authentication-manager>
      """;

  List<String> chains() {
    return bf.getBean(FilterChainProxy.class).getFilterChains().stream().map(c -> c.toString().replaceAll(".*pattern='([^']*)'.*", "$1")).collect(Collectors.toList());
  }

  List<String> anonymousKeys() {
    return bf.getBeansOfType(AnonymousAuthenticationProvider.class).values().stream().map(AnonymousAuthenticationProvider::getKey).collect(Collectors.toList());
  }

  @Test
  public void editedHttpChainReplacesTheOldOneAtItsPlace() throws Exception {
    load(HTTP);
    assertEquals(List.of("/a/**", "/b/**"), chains());
    load(HTTP.replace("/b/**", "/c/**"));
    assertEquals(List.of("/a/**", "/c/**"), chains());
  }

  @Test
  public void chainAddedAfterNamedChainsGoesAfterThem() throws Exception {
    // This adds name="a" and name="b" to the two chains.
    String named = HTTP.replace("\"/a/**\"", "\"/a/**\" name=\"a\"").replace("\"/b/**\"", "\"/b/**\" name=\"b\"");
    load(named);
    load(named + "<s:http pattern=\"/c/**\"><s:http-basic/></s:http>");
    // A new unnamed chain goes after the named ones.
    assertEquals(List.of("/a/**", "/b/**", "/c/**"), chains());
  }

  @Test
  public void generatedAnonymousKeyStaysAcrossReloads() throws Exception {
    load(HTTP);
    List<String> keys = anonymousKeys();
    load(HTTP);
    // Reading the same XML again keeps the generated anonymous key.
    assertEquals(keys, anonymousKeys());
  }

  @Test
  public void globalMethodSecurityIsReadAgainAfterAnEdit() throws Exception {
    load("<s:global-method-security secured-annotations='enabled'/>");
    load("<s:global-method-security pre-post-annotations='enabled'/>");
    // Exactly one advisor remains, so the second load replaced the first definition instead of
    // adding another.
    assertEquals(1, bf.getBeanNamesForType(org.springframework.security.access.intercept.aopalliance.MethodSecurityMetadataSourceAdvisor.class).length);
  }

  @Test
  public void securityContextReportsTheVersion() {
    new SecurityContextImpl();
    assertEquals("5.8.16", VersionStats.getVersion("spring-security"));
  }

  @Test
  public void pluginIsNotEnabledWithoutSpringSecurity() {
    // This ClassResourceSource sees no class at all, so the dependency check fails.
    assertFalse(new SpringSecurityPlugin().checkDependencies(getClass().getClassLoader(), name -> null));
  }
}
