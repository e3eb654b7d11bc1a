/*
 * Checks the 3.0 line: switching <http> from basic to form login and reloading replaces the
 * proxy's filter chain map.
 */
package org.zeroturnaround.jrebel.integration.spring.security.line30;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.zeroturnaround.jrebel.integration.spring.security.XmlReloadSupport;

/** The 3.0 line: &lt;http&gt; and &lt;authentication-manager&gt; picked up again after an edit. */
public class Http30IT extends XmlReloadSupport {
  static final String XML = """
      <s:authentication-manager><s:authentication-provider><s:user-service>
        <s:user name="u" password="p" authorities="ROLE_A"/>
      </s:user-service></s:authentication-provider></s:authentication-manager>
      <s:http><s:http-basic/></s:http>
      """;

  @Test
  public void editedHttpAndAuthenticationManagerReplaceTheOldOnes() throws Exception {
    load(XML);
    // Replacing http-basic with form-login swaps the authentication filter.
    load(XML.replace("http-basic", "form-login"));
    // The new filter is present and the old one is gone, so the old chain was not kept next to the
    // new one.
    assertTrue(filterChainMap().contains("UsernamePasswordAuthenticationFilter"));
    assertFalse(filterChainMap().contains("BasicAuthenticationFilter"));
  }
}
