/*
 * Rewrites the `inject` method of the processed class. Each call named `invoke` inside it first
 * checks whether the target bean is a WebSecurityConfigurerAdapter and the method is
 * `registerGlobalAuthentication`. If both hold, it passes the bean, the arguments and the method
 * to `registerBeanReloadListener`, and then the original call proceeds. That static method
 * attaches one reload listener per bean class. When the class reloads, the listener replays the
 * captured call under the SPRING_SECURITY_AUTH monitor: it removes the configurer held for the
 * bean's class from the single argument, invokes the method again with the same arguments, and
 * then runs `doBuild` on that argument.
 */
package org.zeroturnaround.jrebel.integration.springSecurity.cbp;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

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
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.MonitorUtil;

/**
 * CBP for @Autowired method injection to detect registerGlobalAuthentication reload.
 */
public class AutowiredMethodElementCBP extends JavassistClassBytecodeProcessor {

    /**
     * Lock used by us to prevent multiple threads from pollute the same resources.
     */
    public static final String SPRING_SECURITY_AUTH = "SPRING_SECURITY_AUTH";

    public static final String LOGGER_ID = "Spring";

    public static final Logger logger = LoggerFactory.getLogger(LOGGER_ID);

    /**
     * Holds bean classes that already have a reload listener, so each class gets at most one
     * listener however many times inject runs; the classes are held weakly, so that they and their
     * loaders can be freed.
     */
    public static Set listenersAdded = Collections.newSetFromMap(new WeakHashMap());

    @Override
    public void process(final ClassPool cp, ClassLoader cl, CtClass clazz) throws Exception {
        // These package imports let injected source resolve short names, though the snippet below
        // uses fully qualified names itself.
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.springframework.security.config.annotation.web.configuration");

        CtClass websec = cp.getOrNull("org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter");
        if (websec == null) {
            return; //spring-security library is not present
        }

        // Throws NotFoundException when the processed class declares no `inject` method, so the
        // processor is usable only on classes that have one.
        CtMethod method = clazz.getDeclaredMethod("inject");


        method.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {

                // Matches by name alone, so every call named `invoke` in `inject` is wrapped,
                // whatever its receiver. The inserted source refers to locals named `bean`,
                // `arguments` and `method`, which must exist in `inject` at that call.
                if ("invoke".equals(m.getMethodName())) {
                    // `$_ = $proceed($$)` runs the original call with its original arguments and
                    // keeps its result, so the check only adds the registration in front of it.
                    m.replace("if(bean instanceof " + websec.getName() + " && method.getName().equals(\"registerGlobalAuthentication\")) {" +
                              "  " + AutowiredMethodElementCBP.class.getName() + ".registerBeanReloadListener(bean, arguments, method);" +
                              "}" +
                              "$_ = $proceed($$);");
                }

            }
        });

    }

    /**
     * The guard is keyed on the bean's class, not the instance. A second bean of the same class
     * gets no listener, and the listener keeps replaying with the first bean and its captured
     * arguments array.
     */
    public static void registerBeanReloadListener(Object bean, Object[] arguments, Method method) {
        if (listenersAdded.contains(bean.getClass())) {
            return;
        }
        listenersAdded.add(bean.getClass());

        ClassEventListener listener = new ClassEventListener() {
            // Reflective lookups are cached in the listener on first use, so later reloads reuse
            // them.
            private Method removeMethod;
            private Method doBuildMethod;

            @Override
            public void onClassEvent(int eventType, Class klass) {
                // only react to class reload events
                if (eventType != 1)
                    return;
                logger.debug("Reloading 'registerGlobalAuthentication' method content from " + bean.getClass().getName());
                try {
                    // The monitor is entered before any step and left in `finally`, so the lock is
                    // released even when a step throws.
                    MonitorUtil.enter(SPRING_SECURITY_AUTH);
                    // Runs first so the configurer keyed by the bean's class is gone before the
                    // re-invoked method registers its own; `doBuild` runs last, over the resulting
                    // set.
                    removePreviousConfigurer(bean, arguments);
                    method.invoke(bean, arguments);
                    doBuildConfigurers(arguments);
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

            private void removePreviousConfigurer(Object bean, Object[] arguments) {
                // Acts only when the captured call had exactly one argument, used as the builder;
                // any other arity skips removal silently.
                if (arguments.length == 1) {
                    try {
                        if (removeMethod == null) {
                            // Looked up as a public method on the argument's runtime class, taking
                            // the bean's class as the key of the configurer to remove.
                            removeMethod = arguments[0].getClass().getMethod("removeConfigurer", Class.class);
                        }
                        removeMethod.invoke(arguments[0], bean.getClass());
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }

            private void doBuildConfigurers(Object[] arguments) {
                if (arguments.length == 1) {
                    try {
                        if (doBuildMethod == null) {
                            // `doBuild` is declared on AbstractConfiguredSecurityBuilder, so it is
                            // looked up there rather than on the argument's subclass, and
                            // `setAccessible` permits the reflective call. `Class.forName`
                            // resolves through this class's loader.
                            final Class abstractBuilderClass = Class.forName("org.springframework.security.config.annotation.AbstractConfiguredSecurityBuilder");
                            doBuildMethod = abstractBuilderClass.getDeclaredMethod("doBuild");
                            doBuildMethod.setAccessible(true);
                        }
                        doBuildMethod.invoke(arguments[0]);
                    } catch (Exception e) {
                        logger.error(e);
                    }
                }
            }

            @Override
            public int priority() {
                return -1;
            }
        };
        // Registered against the bean's class, so the listener fires only when that class is
        // reloaded.
        ReloaderFactory.getInstance().addClassReloadListener(bean.getClass(), listener);

    }
}
