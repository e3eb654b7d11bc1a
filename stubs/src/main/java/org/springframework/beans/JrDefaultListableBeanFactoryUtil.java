// Stand-in for the host's lookup of the bean factory behind a parser context.
package org.springframework.beans;

import org.springframework.beans.factory.xml.ParserContext;

public class JrDefaultListableBeanFactoryUtil {
  /** The factory that the parser reads into, or null when it is not the host's factory. */
  public static JrDefaultListableBeanFactory getBeanFactory(ParserContext pc) {
    Object registry = pc.getRegistry();
    return registry instanceof JrDefaultListableBeanFactory ? (JrDefaultListableBeanFactory) registry : null;
  }
}
