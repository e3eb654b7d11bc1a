/*
 * Checks the 2.0 line: after an edit, the proxy's filterChainMap in the bean definition holds only
 * the new pattern, and the security context in its 2.0 package reports the version.
 */
package org.zeroturnaround.jrebel.integration.spring.security.line20;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.zeroturnaround.javarebel.util.VersionStats;
import org.zeroturnaround.jrebel.integration.spring.security.XmlReloadSupport;

/** The 2.0 line, where the parsers and the security context have their 2.0 packages. */
public class Http20IT extends XmlReloadSupport {
  static final String XML = """
      <s:global-method-security secured-annotations="enabled"/>
      <s:http><s:intercept-url pattern="/x/**" filters="none"/><s:http-basic/></s:http>
      """;

  @Test
  public void editedHttpAndGlobalMethodSecurityReplaceTheOldOnes() throws Exception {
    load(XML);
    load(XML.replace("/x/**", "/y/**"));
    assertEquals("{/y/**=[]}", filterChainMap());
  }

  @Test
  public void securityContextReportsTheVersion() throws Exception {
    // The class is loaded by name because it lives in the 2.0 package.
    Class.forName("org.springframework.security.context.SecurityContextImpl").getDeclaredConstructor().newInstance();
    assertEquals("2.0.8.RELEASE", VersionStats.getVersion("spring-security"));
  }
}
