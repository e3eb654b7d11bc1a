/*
 * Rewrites the Spring Security `<http>` namespace parser so that a configuration reload replaces
 * the filter chain proxy and its chains instead of keeping stale ones. `process` patches only when
 * a `FilterSecurityInterceptor` class and `BeanDefinitionRegistry#removeBeanDefinition` are both
 * available. It then imports the packages the injected source names by short name, adds the static
 * `__jrIsSpringPluginReloading` helper, and patches either `registerFilterChainProxy` or, when
 * that is absent and chain reloading is on, `parse`. The two `parse` edits share a local holding
 * the parser context and a chain position saved on the current resource: the first computes that
 * position after pruning deleted chains, and the second inserts new chains there.
 */
package org.zeroturnaround.jrebel.integration.spring.security.cbp;

import org.springframework.beans.factory.xml.ParserContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * <p>
 * Change http parser so that after reload changed configuration is updated. <tt>springSecurityFilterChain</tt> bean
 * gets replaced and <tt>FilterChainProxy</tt> gets updated.
 * </p>
 * <p>
 * Depending on what the parser declares, either <tt>registerFilterChainProxy</tt> or <tt>parse</tt> is patched.
 * </p>
 */
public class HttpSecurityBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once when the class loads, defaulting to true; when false, a parser without
   * `registerFilterChainProxy` gets only the helper method and no patch.
   */
  private static final boolean RELOAD_CHAINS = ConfigurationFactory.getInstance().getBoolean("rebel.springsecurity.chains", true);
  
  /**
   * Source text rather than a logger: it is spliced into injected code, so each use there fetches
   * a logger with the Spring-Security prefix at run time.
   */
  private static final String LOG = LoggerFactory.class.getName() + ".getInstance().productPrefix(\"Spring-Security\")";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!hasFilterInterceptors(cp)) {
      // no FilterSecurityInterceptor class available, nothing to patch
      return;
    }
    if (!SpringSecurityHelper.isRemoveBeanAvailable(cp)) {
      // no BeanDefinitionRegistry#removeBeanDefinition available, can't fix.
      return;
    }
    // Javassist compiles the snippets below against these imports, so short names like `BeanIds`,
    // `FilterSecurityInterceptor` and `JrBeanReloader` resolve in both the older and newer Spring
    // Security package layouts listed.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory.config");
    cp.importPackage("org.springframework.beans.factory.support");
    cp.importPackage("org.springframework.beans.factory.xml");
    cp.importPackage("org.springframework.security.config");
    cp.importPackage("org.springframework.security.intercept.web");
    cp.importPackage("org.springframework.security.web");
    cp.importPackage("org.springframework.security.web.access.intercept");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.beans");
    // Must be added before either patch, because both patches compile calls to this method.
    SpringSecurityHelper.addJrIsSpringPluginReloading(ctClass);
    // A declared `registerFilterChainProxy` takes precedence, and in that case `RELOAD_CHAINS` is
    // not consulted at all.
    if (JavassistUtil.hasDeclaredMethod(ctClass, "registerFilterChainProxy")) {
      patchRegisterFilterChainProxy(ctClass);
    } else if (RELOAD_CHAINS) {
      patchParseMethod(cp, ctClass);
    }
  }

  /**
   * A `FilterSecurityInterceptor` under either package location is enough.
   */
  private boolean hasFilterInterceptors(ClassPool cp) {
    return cp.getOrNull("org.springframework.security.web.access.intercept.FilterSecurityInterceptor") != null ||
           cp.getOrNull("org.springframework.security.intercept.web.FilterSecurityInterceptor") != null;
  }

  /**
   * Assumes `parse` takes the `ParserContext` as its second argument (`$2`); throws
   * `NotFoundException` if the class declares no `parse`.
   */
  private void patchParseMethod(final ClassPool cp, CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod parse = ctClass.getDeclaredMethod("parse");
    // A method-wide local so that both instrumented call sites, which run later in the body, can
    // reach the context captured at entry.
    parse.addLocalVariable("__jr_cur_parser_context", cp.get(ParserContext.class.getName()));
    //set the current parser context
    parse.insertBefore("__jr_cur_parser_context=$2;");
    // after registerFilterChainProxyIfNecessary, destroy the old chain beans and drop chains whose definitions
    // were removed, remembering the position where new chains should be inserted
    parse.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // The original result is kept in `$_`. The position is computed only while the resource's
        // saved position is -1, so later calls for the same resource keep the first value.
        // Example: the chain list is [A,B,C] and B's definition is gone, so B is destroyed and
        // removed, leaving [A,C] with position 1; if nothing is removed, position 3 appends.
        if (mc.getMethodName().equals("registerFilterChainProxyIfNecessary")) {
          mc.replace("$_ = $proceed($$);" +
                     "if (__jrIsSpringPluginReloading()) { " +
                     " JrBeanReloader.queueClassChanged(FilterSecurityInterceptor.class, __jr_cur_parser_context.getRegistry()); " +
                     " JrDefaultListableBeanFactory jrBf = JrDefaultListableBeanFactoryUtil.getBeanFactory(__jr_cur_parser_context); " +
                     " JrBeanReloader.jrDestroySingleton(jrBf, BeanIds.FILTER_CHAIN_PROXY); " +
                     " JrBeanReloader.jrDestroySingleton(jrBf, BeanIds.FILTER_CHAINS); " +
                     " List sfcList = __jr_cur_parser_context.getRegistry().getBeanDefinition(BeanIds.FILTER_CHAINS).getPropertyValues().getPropertyValue(\"sourceList\").getValue(); " +
                     " XmlBeanDefinitionResource res = jrBf.getBeanFactoryData().getCurrentResource();" +
                     " if(res.getSecurityChainPosition() == -1){" + LOG + ".trace(\"SecurityFilterChain list before removing elements deleted by \" + res + \" \" + sfcList); " +
                     "   int index = 0; " +
                     "   int newPos = -1; " +
                     "   for (Iterator iterator = sfcList.iterator(); iterator.hasNext();) {" +
                     "     BeanReference beanReference = (BeanReference) iterator.next();" +
                     "     if(!jrBf.containsBeanDefinition(beanReference.getBeanName())) {\n" +
                     "         JrBeanReloader.jrDestroySingleton(jrBf, beanReference.getBeanName());\n" +
                     "       iterator.remove();                                                     \n" +
                     "       if(newPos == -1) {                                                     \n" +
                     "         newPos = index;                                                    \n" +
                     "        }                                                                  \n" +
                     "     }\n" +
                     "     index++;" +
                     "   }" + LOG + ".trace(\"SecurityFilterChain list after removing elements deleted by \" + res + \" \" + sfcList); " +
                     "   if (newPos == -1) { " +
                     // append at the end if nothing was removed
                     "     newPos = sfcList.size(); " +
                     "   } " +
                     // set the saved list position
                     " res.setSecurityChainPosition(newPos); " +
                     " } " +
                     "}");
        }
      }
    });
    // while reloading, insert added chains at the saved position instead of appending them
    parse.instrument(new ExprEditor() {
      public void edit(MethodCall mc) throws CannotCompileException {
        // Every call named `add` in `parse` is matched. Example: position 1 and list [A,C]; adding
        // D gives [A,D,C] and position 2, then E gives [A,D,E,C]. If D is already at index 0, the
        // position becomes 1.
        if (mc.getMethodName().equals("add")) {
          // A chain already in the list is not added twice, and the position moves on from where
          // it stands, so later chains keep their order. Returning true without proceeding means
          // the original target list never receives the element.
          mc.replace("if (__jrIsSpringPluginReloading()) { " +
                     " JrDefaultListableBeanFactory jrBf = JrDefaultListableBeanFactoryUtil.getBeanFactory(__jr_cur_parser_context); " +
                     " XmlBeanDefinitionResource res = jrBf.getBeanFactoryData().getCurrentResource();" +
                     " List sfcList = __jr_cur_parser_context.getRegistry().getBeanDefinition(BeanIds.FILTER_CHAINS).getPropertyValues().getPropertyValue(\"sourceList\").getValue(); " +
                     " int savedPos = res.getSecurityChainPosition();" +
                     " if (!sfcList.contains($1)) { " +
                     "   sfcList.add(savedPos, $1); " +
                     " } else { savedPos = sfcList.indexOf($1); }" + LOG + ".log(\"Added \" + $1 + \" defined by \" + res + \" on position \" + savedPos); " +
                     "  res.setSecurityChainPosition(savedPos+1); $_ = true;" +
                     "} else { " +
                     // call it regularly
                     " $_ = $proceed($$);" + "}");
        }
      }
    });
  }

  /**
   * Runs before the original body, so that while reloading the old proxy singleton is destroyed
   * and its definition removed, and the method then registers a fresh one; `$1` is used as the
   * parser context. Outside a reload, only the `beanName` local is set.
   */
  private void patchRegisterFilterChainProxy(CtClass ctClass) throws CannotCompileException, NotFoundException {
    CtMethod m = ctClass.getDeclaredMethod("registerFilterChainProxy");
    m.insertBefore(
        "String beanName = org.springframework.security.config.BeanIds.FILTER_CHAIN_PROXY;" +
        "if (__jrIsSpringPluginReloading()) { " +
        "  JrDefaultListableBeanFactory jrBf = JrDefaultListableBeanFactoryUtil.getBeanFactory($1); " +
        "  if ($1.getRegistry().containsBeanDefinition(beanName)) { " +
                      LOG + ".log(\"Removing old <http> definition from registry and corresponding bean from BF\");" +
        "    JrBeanReloader.jrDestroySingleton(jrBf, BeanIds.FILTER_CHAIN_PROXY); " +
        "    jrBf.jrRemoveBeanDefinition(BeanIds.FILTER_CHAIN_PROXY); " +
        "  } " +
        "  JrBeanReloader.queueClassChanged(FilterSecurityInterceptor.class, $1.getRegistry()); " +
        "}"
    );
  }

  /**
   * Cached transformed bytes are reused only when all three flags match, since each one changes
   * what `process` produces.
   */
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(new boolean[] { hasFilterInterceptors(cp), 
                                                    SpringSecurityHelper.isRemoveBeanAvailable(cp),
                                                    RELOAD_CHAINS });
  }
}
