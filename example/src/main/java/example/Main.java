package example;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.core.io.FileSystemResource;
import org.springframework.security.web.DefaultSecurityFilterChain;
import org.springframework.security.web.FilterChainProxy;
import org.springframework.security.web.SecurityFilterChain;

/**
 * Reads a security XML through the stand-in host, prints its filter chains, edits one chain's
 * pattern, has the host pick the edit up and prints the chains again.
 */
public class Main {
  /** Spring's own info logging is kept quiet, so that the host's lines stand out. */
  private static final Logger SPRING_LOG = Logger.getLogger("org.springframework");

  public static void main(String[] args) throws Exception {
    SPRING_LOG.setLevel(Level.WARNING);
    Path xml = Files.createTempDirectory("example").resolve("security.xml");
    // Copied to a file of its own because the edit below rewrites it in place. A missing resource
    // gives a null stream, and Files.copy then throws.
    try (InputStream in = Main.class.getResourceAsStream("/security.xml")) {
      Files.copy(in, xml);
    }
    JrDefaultListableBeanFactory beanFactory = new JrDefaultListableBeanFactory();
    FileSystemResource resource = new FileSystemResource(xml.toFile());
    JrBeanReloader.reloadResource(beanFactory, resource);
    printChains("Filter chains before the edit:", beanFactory);

    Files.writeString(xml, Files.readString(xml).replace("/admin/**", "/manage/**"));
    // The same resource object is passed again, so the reloader can find the definitions the first
    // read added by their description.
    JrBeanReloader.reloadResource(beanFactory, resource);
    printChains("Filter chains after the edit:", beanFactory);
  }

  private static void printChains(String title, JrDefaultListableBeanFactory beanFactory) {
    System.out.println(title);
    for (SecurityFilterChain chain : beanFactory.getBean(FilterChainProxy.class).getFilterChains()) {
      // A chain that is not a DefaultSecurityFilterChain throws ClassCastException here.
      System.out.println("  " + ((DefaultSecurityFilterChain) chain).getRequestMatcher());
    }
  }
}
