// Stand-in for the host SDK's logger: every level is written to standard error.
package org.zeroturnaround.javarebel;

public class Logger {
  private final String prefix;

  Logger(String prefix) {
    this.prefix = prefix;
  }

  public Logger productPrefix(String product) {
    return new Logger(product);
  }

  private void write(String level, String message) {
    System.err.println("[host" + (prefix.length() == 0 ? "" : " " + prefix) + "] " + level + " " + message);
  }

  public void log(String message) {
    write("INFO", message);
  }

  public void infoEcho(String message) {
    write("INFO", message);
  }

  public void debug(String message) {
    write("DEBUG", message);
  }

  public void trace(String message) {
    write("TRACE", message);
  }

  public void errorEcho(String message) {
    write("ERROR", message);
  }

  public void error(Throwable e) {
    write("ERROR", String.valueOf(e));
    e.printStackTrace();
  }
}
