// Stand-in for the host's record of one load of an XML bean definition resource.
package org.zeroturnaround.javarebel.integration.spring.beans;

public class XmlBeanDefinitionResource {
  private final String description;
  private int securityChainPosition = -1;

  public XmlBeanDefinitionResource(String description) {
    this.description = description;
  }

  /** Where this load inserts security filter chains; -1 until set. */
  public int getSecurityChainPosition() {
    return securityChainPosition;
  }

  public void setSecurityChainPosition(int securityChainPosition) {
    this.securityChainPosition = securityChainPosition;
  }

  public String toString() {
    return description;
  }
}
