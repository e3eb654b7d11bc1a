/*
 * Patches Spring Security's XML http element parser so that re-parsing a config file during a
 * reload replaces the filter chain beans instead of clashing with the old ones. `process` adds the
 * `__jrIsSpringPluginReloading` helper, then prepends code to `registerFilterChainProxy` that
 * destroys and unregisters the old filter chain proxy while reloading. When
 * `registerFilterChainProxy` is missing, that step sets `isAtLeast31`. Only then, and only with
 * chain reloading enabled, is `parse` rewritten to prune chains whose definitions vanished and to
 * insert new chains at the pruned position. Each injected branch runs only when
 * `__jrIsSpringPluginReloading()` is true; otherwise the original code runs.
 */
package org.zeroturnaround.jrebel.integration.springSecurity.cbp;

import org.springframework.beans.factory.xml.ParserContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ConfigurationFactory;

public class HttpSecurityBeanDefinitionParserCBP extends AbstractSpringSecurityCBP {

	/**
	 * Read once at class initialisation, so later changes to the property have no effect.
	 */
	public static final boolean RELOAD_CHAINS = isChainReloadingEnabled();

	/**
	 * True when the property is absent, so chain reloading is on by default; otherwise the result
	 * follows `getBoolean`.
	 */
	private static boolean isChainReloadingEnabled() {
		return ConfigurationFactory.getInstance().getProperty("rebel.springsecurity.chains") == null
				|| ConfigurationFactory.getInstance().getBoolean("rebel.springsecurity.chains");
	}

	/**
	 * Stays false when `isRemoveBeanAvailable` fails, because `patchRegisterFilterChainProxy` then
	 * returns before looking for the method, and `parse` is left unpatched.
	 */
	boolean isAtLeast31 = false;

	@Override
	public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
			throws Exception {
		// These imports let injected source use short names such as List, BeanIds,
		// FilterSecurityInterceptor and JrBeanReloader.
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

		addJrIsSpringPluginReloading(cp, ctClass);

		patchRegisterFilterChainProxy(cp, ctClass);

		// Order matters: `isAtLeast31` is known only after `patchRegisterFilterChainProxy` has
		// looked for `registerFilterChainProxy`.
		if (isAtLeast31 && RELOAD_CHAINS) {
			patchParseMethod(cp, ctClass);
		}
		

	}

	private void patchParseMethod(ClassPool cp, CtClass ctClass)
			throws CannotCompileException, NotFoundException {
		CtMethod m = ctClass.getDeclaredMethod("parse");

		// Inside a MethodCall replacement, `$1` and `$$` mean the call's arguments. So `parse`'s
		// second parameter, its ParserContext, is copied into a local at method entry for later
		// snippets to read.
		m.addLocalVariable("__jr_cur_parser_context", cp.get(ParserContext.class.getName()));
		m.insertBefore("__jr_cur_parser_context=$2;");
		
		
		m.instrument(new ExprEditor() {
			@Override
			public void edit(MethodCall mc) throws CannotCompileException {
				// After the original call, while reloading, the old proxy and chains singletons
				// are destroyed. The chains definition's sourceList is pruned once per resource,
				// guarded by the resource's position still being -1.
				if (mc.getMethodName().equals("registerFilterChainProxyIfNecessary")) {
					String code = "$_ = $proceed($$);";
					code += "if (__jrIsSpringPluginReloading()) { ";
					code += " JrBeanReloader.queueClassChanged(FilterSecurityInterceptor.class, __jr_cur_parser_context.getRegistry());";
					code += "  JrDefaultListableBeanFactory jrBf = JrDefaultListableBeanFactoryUtil.getBeanFactory(__jr_cur_parser_context);";
					code += "  jrBf.jrDestroySingleton(BeanIds.FILTER_CHAIN_PROXY);";
					code += "  jrBf.jrDestroySingleton(BeanIds.FILTER_CHAINS);";
					code += "  List sfcList = __jr_cur_parser_context.getRegistry().getBeanDefinition(BeanIds.FILTER_CHAINS).getPropertyValues().getPropertyValue(\"sourceList\").getValue();";
					code += "  XmlBeanDefinitionResource res = jrBf.getBeanFactoryData().getCurrentResource();";
					code += "  if(res.getSecurityChainPosition() == -1){";
					code += LOG +".trace(\"SecurityFilterChain list before removing elements deleted by \" + res + \" \" + sfcList);";
					code += "    int index = 0;";
					code += "    int newPos = -1;";
					// `index` counts every entry, removed or not, so `newPos` is the original
					// index of the first removed chain. Entries before it never move, so that
					// index also holds in the pruned list: for [a,b,c,d] with b and c gone,
					// `newPos` is 1 and the list becomes [a,d].
					code += "    for (Iterator iterator = sfcList.iterator(); iterator.hasNext();) {";
					code += "      BeanReference beanReference = (BeanReference) iterator.next();";
					code += "      if(!jrBf.containsBeanDefinition(beanReference.getBeanName())) {  ";
					code += "        jrBf.jrDestroySingleton(beanReference.getBeanName());           ";
					code += "        iterator.remove();                                             ";
					code += "        if(newPos == -1) {                                            ";
					code += "          newPos = index;                                             ";
					code += "        }                                                              ";
					code += "      }";
					code += "      index++;";
					code += "    }";
					code += LOG +".trace(\"SecurityFilterChain list after removing elements deleted by \" + res + \" \" + sfcList);";
					// With nothing removed, new chains are appended at the end.
					code += "    if (newPos == -1) {               ";
					code += "      newPos = sfcList.size();";
					code += "    } ";
					code += "    res.setSecurityChainPosition(newPos);";
					code += "  } ";
					code += "}";
					mc.replace(code);
				}
			}
		});
		

		m.instrument(new ExprEditor() {

			@Override
			public void edit(MethodCall mc) throws CannotCompileException {
				// Matches every call named `add` in `parse` by name alone.
				if (mc.getMethodName().equals("add")) {
					String code = "if (__jrIsSpringPluginReloading()) { ";
					code += " JrDefaultListableBeanFactory jrBf = JrDefaultListableBeanFactoryUtil.getBeanFactory(__jr_cur_parser_context);";
					code += "  XmlBeanDefinitionResource res = jrBf.getBeanFactoryData().getCurrentResource();";
					code += "  List sfcList = __jr_cur_parser_context.getRegistry().getBeanDefinition(BeanIds.FILTER_CHAINS).getPropertyValues().getPropertyValue(\"sourceList\").getValue();";
					code += "  int savedPos = res.getSecurityChainPosition();";
					// Each add call is replaced while reloading: the chain goes in at the saved
					// position unless already present, and the position moves on to just after the
					// chain so chains from the same resource keep their order. The call reports true
					// without calling the original add.
					code += "  if (!sfcList.contains($1)) {";
					// Continuing the example, savedPos 1 turns [a,d] into [a,x,d] and the position
					// becomes 2, so a next chain y gives [a,x,y,d]. If x were already at index 1,
					// savedPos would become 1 and the position 2.
					code += "    sfcList.add(savedPos, $1);";
					code +="  } else {";
					code += "    savedPos = sfcList.indexOf($1);";
					code +="  }";
					code += LOG + ".log(\"Added \" + $1 + \" defined by \" + res + \" on position \" + savedPos);";
					code += "  res.setSecurityChainPosition(savedPos+1);";
					code += "  $_ = true;";
					code += "} else {";
					// Outside a reload, the original `add` runs and its own return value is kept.
					code += "  $_ = $proceed($$);";
					code += "}";
					mc.replace(code);
				}
			}
			
		});
	}
	
	
	private void patchRegisterFilterChainProxy(ClassPool cp, CtClass ctClass)
			throws NotFoundException, CannotCompileException {

		if (!isRemoveBeanAvailable(cp))
			return;

		CtMethod m = null;

		try {
			m = ctClass.getDeclaredMethod("registerFilterChainProxy");
			// `$1` is the method's first parameter, used as a ParserContext. The prepended code
			// removes any existing proxy definition and its singleton before the original body
			// registers a new one, then queues FilterSecurityInterceptor as changed for that
			// registry.
			String code = "String beanName = org.springframework.security.config.BeanIds.FILTER_CHAIN_PROXY;";
			code += "if (__jrIsSpringPluginReloading()) { ";
			code += " JrDefaultListableBeanFactory jrBf = JrDefaultListableBeanFactoryUtil.getBeanFactory($1);";
			code += "  if ($1.getRegistry().containsBeanDefinition(beanName)) {";
			code += LOG +".log(\"Removing old <http> definition from registry and corresponding bean from BF\");";
			code += "    jrBf.jrDestroySingleton(BeanIds.FILTER_CHAIN_PROXY);";
			code += "    jrBf.jrRemoveBeanDefinition(BeanIds.FILTER_CHAIN_PROXY);";
			code += "  }";
			code += "  JrBeanReloader.queueClassChanged(FilterSecurityInterceptor.class, $1.getRegistry());";
			code += "}";
			m.insertBefore(code);
		} catch (NotFoundException _ignore) {
			// registerFilterChainProxy is absent in newer versions
			isAtLeast31 = true;
		}

	}

}
