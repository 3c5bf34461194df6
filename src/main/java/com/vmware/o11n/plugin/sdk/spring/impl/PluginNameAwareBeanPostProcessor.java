package com.vmware.o11n.plugin.sdk.spring.impl;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * {@link BeanPostProcessor} which applies the {@link PluginNameAware} pattern.
 * That is, for all beans that are {@link PluginNameAware} instances, calls the
 * setPluginName method with the plug-in name.
 *
 */
public class PluginNameAwareBeanPostProcessor implements BeanPostProcessor {
	private final String pluginName;

	/**
	 * Create a new post processor for the provided plugin name.
	 *
	 * @param pluginName
	 *      The name of the plugin
	 */
	public PluginNameAwareBeanPostProcessor(final String pluginName) {
		this.pluginName = pluginName;
	}

	/**
	 * <p>
	 * If the bean is an instance of {@link PluginNameAware}, this method calls its
	 * <code>setPluginName()</code> method with <code>pluginName</code> passed
	 * to the constructor of this {@link BeanPostProcessor}
	 * </p>
	 *
	 * {@inheritDoc}
	 */
	public Object postProcessBeforeInitialization(final Object bean, final String beanName) throws BeansException {
		// This runs before initialization callbacks such as afterPropertiesSet, so the bean can
		// use its name during initialization. Every bean in the context receives the same name,
		// null included.
		if (bean instanceof PluginNameAware) {
			((PluginNameAware) bean).setPluginName(pluginName);
		}
		return bean;
	}

	/**
	 * <p>
	 * This method does nothing, return the bean as provided
	 * </p>
	 *
	 * {@inheritDoc}
	 */
	public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
		return bean;
	}
}
