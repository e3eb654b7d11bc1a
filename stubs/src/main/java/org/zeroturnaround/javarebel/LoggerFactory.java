// Stand-in for the host SDK's logger access.
package org.zeroturnaround.javarebel;

public class LoggerFactory {
  private static final Logger INSTANCE = new Logger("");

  public static Logger getInstance() {
    return INSTANCE;
  }

  public static Logger getLogger(String name) {
    return new Logger(name);
  }
}
