/*
 * Rewrites the `inject` method of the processed class so that each reflective `invoke` call first
 * checks whether the bean is a WebSecurityConfigurerAdapter and the method is
 * `registerGlobalAuthentication`, and if so registers a reload listener for that bean's class. On
 * a reload event, the listener removes the configurer stored under the bean's class from the
 * single argument, re-invokes the method with the same arguments, and runs `doBuild` on that
 * argument again. These steps run inside the SPRING_SECURITY_AUTH monitor. A ClassValue limits
 * registration to one listener per bean class.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;

public class AutowiredMethodElementCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Name of the monitor held while a reload re-runs the authentication setup.
   */
  private final static String SPRING_SECURITY_AUTH = "SPRING_SECURITY_AUTH";
  private static final Logger logger = LoggerFactory.getLogger("Spring");

  /**
   * One listener per bean class, kept in a value of that class itself, so that the listener, which
   * holds the bean, does not pin the class or its loader. The value also holds the only strong
   * reference to each listener, because the reloader receives just a weak wrapper.
   */
  private static final ClassValue<ClassEventListener[]> listenersAdded = new ClassValue<ClassEventListener[]>() {
    protected ClassEventListener[] computeValue(Class<?> type) {
      return new ClassEventListener[1];
    }
  };

  @Override
  public void process(final ClassPool classPool, ClassLoader classLoader, final CtClass ctClass) throws Exception {
    // Imports let the injected source text resolve classes by simple name.
    classPool.importPackage("org.zeroturnaround.javarebel");
    classPool.importPackage("org.springframework.security.config.annotation.web.configuration");
    final CtClass websec = classPool.getOrNull("org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter");
    // Without WebSecurityConfigurerAdapter on the class pool, `inject` is left unchanged.
    if (websec == null) {
      return;
    }
    CtMethod method = ctClass.getDeclaredMethod("inject");
    method.instrument(new ExprEditor() {
      public void edit(MethodCall m)
          throws CannotCompileException {
        // Every call named `invoke` is rewritten. The injected code refers to `bean`, `method` and
        // `arguments` as locals of `inject`, so it relies on those names existing there.
        if ("invoke".equals(m.getMethodName())) {
          // The hook runs before the call, and `$_ = $proceed($$)` then performs the original
          // invoke and keeps its result.
          m.replace("if(bean instanceof " + websec.getName() + " && method.getName().equals(\"registerGlobalAuthentication\")) { " +
            " " + AutowiredMethodElementCBP.class.getName() + ".registerBeanReloadListener(bean, arguments, method);" +
            "}" +
            "$_ = $proceed($$);");
        }
      }
    });

  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache is keyed on the same class whose presence `process` checks, so instrumented bytes
    // are reused only when that lookup would match.
    return CachingPolicy.keyOnClasses(cp, new String[]{
      "org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter",
    });
  }

  public static void registerBeanReloadListener(final Object bean, final Object[] args, final Method method) {
    // Registration happens only once per bean class, so a second bean of the same class gets no
    // listener of its own.
    if (listenersAdded.get(bean.getClass())[0] != null) return;
    ClassEventListener listener = new ClassEventListener() {

      // Reflective handles, looked up on first use and then reused across reloads.
      private Method removeMethod;
      private Method doBuildMethod;

      public void onClassEvent(int eventType, Class<?> klass) {
        // only react to reload events (event type 1)
        if (eventType != 1) return;
        logger.debug("Reloading 'registerGlobalAuthentication' method content from " + bean.getClass().getName());
        try {
          // The finally block exits the monitor even when a step throws.
          MonitorUtil.enter(SPRING_SECURITY_AUTH);
          // Clears what the earlier run registered under the bean's class before the method runs
          // again.
          removePreviousConfigurer(bean, args);
          method.invoke(bean, args);
          doBuildConfigurers(args);
        } catch (InvocationTargetException e) {
          logger.error(e);
        } catch (IllegalAccessException e) {
          logger.error(e);
        } catch (Exception e) {
          logger.errorEcho("Can not reload global authentication from '" + bean.getClass().getName() + "'");
          if (e.getMessage() != null) {
            logger.infoEcho("Error message: " + e.getMessage());
          }
          logger.error(e);
        } finally {
          MonitorUtil.exit(SPRING_SECURITY_AUTH);
        }

      }

      private void removePreviousConfigurer(Object bean, Object[] args) {
        // Only the single-argument form is handled. Any other arity skips this step silently.
        if (args.length == 1) {
          try {
            if (removeMethod == null) {
              // getMethod on the runtime class of the argument also finds a public method that is
              // inherited.
              removeMethod = args[0].getClass().getMethod("removeConfigurer", Class.class);
            }
            removeMethod.invoke(args[0], bean.getClass());
          } catch (Exception e) {
            logger.error(e);
          }
        }
      }

      private void doBuildConfigurers(Object[] args) {
        if (args.length == 1) {
          try {
            if (doBuildMethod == null) {
              // getDeclaredMethod reaches `doBuild` whatever its access, and setAccessible allows
              // the call. The invocation expects `args[0]` to be an instance of that builder type.
              doBuildMethod = Class.forName("org.springframework.security.config.annotation.AbstractConfiguredSecurityBuilder").getDeclaredMethod("doBuild");
              doBuildMethod.setAccessible(true);
            }
            doBuildMethod.invoke(args[0]);
          } catch (Exception e) {
            logger.error(e);
          }
        }
      }

      public int priority() {
        // The listener reports a fixed priority of -1 to the reloader.
        return -1;
      }

    };
    // The strong reference is stored before registering, because the reloader holds only the weak
    // wrapper.
    listenersAdded.get(bean.getClass())[0] = listener;
    ReloaderFactory.getInstance().addClassReloadListener(bean.getClass(), WeakUtil.weak(listener));
  }

}
