/*
 * Checks that Spring Security 5.8 Java configuration and method security follow changes once
 * JrBeanReloader.reloadClass reports a class as changed. That call sets the reloading flag, runs
 * every before-reload check, and then sends event 1 to the listeners registered for the changed
 * class or a subclass of it. Most tests follow one pattern: build the framework objects, change
 * static state or register data, reload, and then assert on the same objects. One test instead
 * checks that a registered reload listener does not keep a bean's class loader reachable.
 */
package org.zeroturnaround.jrebel.integration.spring.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.List;

import org.junit.Test;
import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.access.SecurityConfig;
import org.springframework.security.access.method.DelegatingMethodSecurityMetadataSource;
import org.springframework.security.access.method.MapBasedMethodSecurityMetadataSource;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.AbstractSecurityBuilder;
import org.springframework.security.config.annotation.AlreadyBuiltException;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.authentication.configuration.AuthenticationConfiguration;
import org.springframework.security.config.annotation.authentication.configuration.GlobalAuthenticationConfigurerAdapter;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.integration.spring.security.cbp.AutowiredMethodElementCBP;

/** Java configuration and method security on the 5.8 line, picked up again through the stand-in. */
public class JavaConfigReloadIT {

  /**
   * The static fields let a test change what the next run of the autowired method registers
   * without loading a new class.
   */
  @Configuration
  @EnableWebSecurity
  public static class WebConfig extends WebSecurityConfigurerAdapter {
    /**
     * The test sets this to "second" before the reload, so "second" can only authenticate if the
     * autowired method runs again and the manager is built again.
     */
    static String user = "first";
    /**
     * Each run of the autowired method overwrites this field, so the count read by the test
     * belongs to the newest configurer.
     */
    static CountingConfigurer added;

    @Autowired
    public void registerGlobalAuthentication(AuthenticationManagerBuilder auth) throws Exception {
      auth.inMemoryAuthentication().withUser(user).password("{noop}p").roles("USER");
      // An applied configurer has init(builder) called once when the builder builds.
      auth.apply(added = new CountingConfigurer());
    }
  }

  /**
   * The test expects one init on the newest instance, so a rebuild must not initialise the same
   * configurer twice.
   */
  static class CountingConfigurer extends GlobalAuthenticationConfigurerAdapter {
    int inits;

    public void init(AuthenticationManagerBuilder auth) {
      inits++;
    }
  }

  /** A bean class of a loader of its own, as an application's that is deployed again. */
  public static class Configurer {
    /**
     * The body stays empty, because the test only needs the Method object to register a reload
     * listener.
     */
    public void registerGlobalAuthentication(Object auth) {
    }
  }

  /**
   * This empty class has two roles: it is the class that gets reloaded, and it registers the
   * method security advisors.
   */
  @Configuration
  @EnableMethodSecurity
  public static class MethodConfig {
  }

  @Test
  public void changedGlobalAuthenticationIsAppliedAgain() throws Exception {
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(WebConfig.class);
    // The test keeps this instance across the reload, so the reload must update it in place and
    // not replace it.
    AuthenticationConfiguration configuration = context.getBean(AuthenticationConfiguration.class);
    WebConfig.user = "second";
    ByteArrayOutputStream log = new ByteArrayOutputStream();
    PrintStream err = System.err;
    System.setErr(new PrintStream(log, true));
    try {
      JrBeanReloader.reloadClass(WebConfig.class);
    } finally {
      // System.err is restored in finally, so later tests still write to the console even if the
      // reload throws.
      System.setErr(err);
    }
    assertFalse(log.toString(), log.toString().contains("ERROR"));
    assertTrue(configuration.getAuthenticationManager().authenticate(new UsernamePasswordAuthenticationToken("second", "p")).isAuthenticated());
    assertEquals(1, WebConfig.added.inits);
  }

  @Test
  public void reloadListenerLetsItsBeanClassLoaderGo() throws Exception {
    // With a null parent, Configurer is defined again by this loader and not by the test's own
    // loader.
    URLClassLoader loader = new URLClassLoader(new URL[] {Configurer.class.getProtectionDomain().getCodeSource().getLocation()}, null);
    Object bean = loader.loadClass(Configurer.class.getName()).getDeclaredConstructor().newInstance();
    AutowiredMethodElementCBP.registerBeanReloadListener(bean, new Object[] {bean}, bean.getClass().getMethod("registerGlobalAuthentication", Object.class));
    WeakReference<ClassLoader> gone = new WeakReference<>(loader);
    // Once these references are cleared, only the weak reference remains, so the loader can be
    // collected only if the registered listener holds nothing that reaches it.
    loader = null;
    bean = null;
    // System.gc is only a request, so it is repeated up to 100 times with a 10 ms pause each,
    // about one second at most.
    for (int i = 0; i < 100 && gone.get() != null; i++) {
      System.gc();
      Thread.sleep(10);
    }
    assertNull(gone.get());
  }

  @Test
  public void builtBuilderBuildsAgainOnlyWhileAChangeIsPickedUp() throws Exception {
    AbstractSecurityBuilder<Object> builder = new AbstractSecurityBuilder<>() {
      protected Object doBuild() {
        return new Object();
      }
    };
    // After this first build, a plain second build throws AlreadyBuiltException.
    builder.build();
    Object[] rebuilt = new Object[1];
    ClassEventListener listener = new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) {
        try {
          rebuilt[0] = builder.build();
        } catch (Exception e) {
          throw new IllegalStateException(e);
        }
      }

      public int priority() {
        return 0;
      }
    };
    // classChanged calls the listeners of the changed class and its subclasses, so reloading
    // MethodConfig reaches this listener with event 1.
    ReloaderFactory.getInstance().addClassReloadListener(MethodConfig.class, listener);
    JrBeanReloader.reloadClass(MethodConfig.class);
    // The rebuild inside the reload event returned an object instead of throwing.
    assertNotNull(rebuilt[0]);
    // Once the reload is over, building again fails with Spring's own message.
    assertEquals("This object has already been built", assertThrows(AlreadyBuiltException.class, builder::build).getMessage());
  }

  @Test
  public void securedMethodAddedLaterIsSeenAfterAReload() throws Exception {
    MapBasedMethodSecurityMetadataSource map = new MapBasedMethodSecurityMetadataSource();
    DelegatingMethodSecurityMetadataSource source = new DelegatingMethodSecurityMetadataSource(List.of(map));
    Method method = Runnable.class.getMethod("run");
    // The delegating source remembers this empty answer for the method.
    assertTrue(source.getAttributes(method, Runnable.class).isEmpty());
    map.addSecureMethod(Runnable.class, method, SecurityConfig.createList("ROLE_A"));
    // The attribute is now in the map, but the remembered empty answer is still returned.
    assertTrue(source.getAttributes(method, Runnable.class).isEmpty());
    JrBeanReloader.reloadClass(Runnable.class);
    // After the reload, the delegating source asks its map again and now finds the attribute.
    assertEquals(SecurityConfig.createList("ROLE_A"), source.getAttributes(method, Runnable.class));
  }

  @Test
  public void methodSecurityAdvisorsAreFrameworkInternal() {
    JrDefaultListableBeanFactory bf = new JrDefaultListableBeanFactory();
    // Passing bf to the context makes the registrations land in a factory that tracks
    // framework-internal names.
    AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(bf);
    context.register(MethodConfig.class);
    context.refresh();
    // reloadResource never removes names marked framework-internal, so this advisor survives XML
    // reloads.
    assertTrue(bf.isFrameworkInternalBeanName("preAuthorizeAuthorizationAdvisor"));
  }
}
