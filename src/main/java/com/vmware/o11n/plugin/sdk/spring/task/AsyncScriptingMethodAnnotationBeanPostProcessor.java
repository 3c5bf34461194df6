/*
 * Spring bean post-processor that, after each bean is initialized, attaches an
 * AsyncScriptingMethodAnnotationAdvisor wherever that advisor can apply. The advisor is built in
 * afterPropertiesSet from the configured AsyncPluginTaskExecutor, so setAsyncPluginTaskExecutor
 * has to be called before that point. Beans that are already Spring proxies get the advisor added,
 * other matching beans are wrapped in a new proxy, and beans it cannot apply to come back
 * unchanged.
 */
package com.vmware.o11n.plugin.sdk.spring.task;

import com.vmware.o11n.plugin.sdk.spring.impl.AsyncScriptingMethodAnnotationAdvisor;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.framework.AopInfrastructureBean;
import org.springframework.aop.framework.ProxyConfig;
import org.springframework.aop.framework.ProxyFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.BeanClassLoaderAware;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.util.ClassUtils;

/**
 * A convenience class that is responsible for wrapping all beans that are
 * enhanced with the {@link AsyncScriptingMethod} annotation.
 */
public class AsyncScriptingMethodAnnotationBeanPostProcessor extends ProxyConfig implements BeanPostProcessor,
        BeanClassLoaderAware, InitializingBean, Ordered {

    private static final long serialVersionUID = -6870279836500432973L;

    private ClassLoader beanClassLoader = ClassUtils.getDefaultClassLoader();

    private AsyncScriptingMethodAnnotationAdvisor asyncAnnotationAdvisor;

    private AsyncPluginTaskExecutor asyncPluginTaskExecutor;

    @Override
    public void setBeanClassLoader(final ClassLoader classLoader) {
        beanClassLoader = classLoader;
    }

    @Override
    public void afterPropertiesSet() {
        asyncAnnotationAdvisor = new AsyncScriptingMethodAnnotationAdvisor(asyncPluginTaskExecutor);
    }

    @Override
    public int getOrder() {
        // Lowest precedence makes this processor run after the other ordered post-processors, so
        // it sees beans they may already have proxied.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public Object postProcessBeforeInitialization(final Object bean, final String beanName) {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) {
        if (bean instanceof AopInfrastructureBean) {
            // Ignore AOP infrastructure such as scoped proxies.
            return bean;
        }

        final Class<?> targetClass = AopUtils.getTargetClass(bean);

        if (AopUtils.canApply(asyncAnnotationAdvisor, targetClass)) {
            if (bean instanceof Advised) {
                ((Advised) bean).addAdvisor(0, asyncAnnotationAdvisor);
                return bean;
            } else {
                final ProxyFactory proxyFactory = new ProxyFactory(bean);
                // Copies this processor's ProxyConfig settings, such as proxyTargetClass, into the
                // new factory.
                proxyFactory.copyFrom(this);
                // Clearing the interfaces the factory collected from the bean makes Spring build a
                // class-based proxy, so the proxy keeps the bean's concrete type.
                proxyFactory.setInterfaces(new Class[0]);
                proxyFactory.addAdvisor(asyncAnnotationAdvisor);
                return proxyFactory.getProxy(beanClassLoader);
            }
        } else {
            return bean;
        }
    }

    /**
     * @param asyncPluginTaskExecutor
     *            the asyncPluginTaskExecutor to set
     */
    public void setAsyncPluginTaskExecutor(final AsyncPluginTaskExecutor asyncPluginTaskExecutor) {
        this.asyncPluginTaskExecutor = asyncPluginTaskExecutor;
    }
}
