package com.vmware.o11n.plugin.sdk.spring.impl;

import ch.dunes.vso.sdk.helper.SDKHelper;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.FactoryBean;
import org.springframework.beans.factory.InitializingBean;

/**
 * An object whose {@link #getObject()} method returns {@link Properties} holding dynamic runtime
 * settings: the bind address, the plug-in name and the plug-in configuration file.
 *
 * The plug-in name is received via the {@link PluginNameAware} interface.
 *
 */
public class DynamicProperties implements FactoryBean<Properties>, InitializingBean, PluginNameAware {

	private static final Logger log = LoggerFactory.getLogger(DynamicProperties.class);
	/**
	 * One instance is filled once in afterPropertiesSet and returned as is by getObject, so all
	 * callers share it. isSingleton matches this.
	 */
	private final Properties properties = new Properties();

	private String pluginName;

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.FactoryBean#getObject()
	 */
	public Properties getObject() {
		return properties;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.FactoryBean#getObjectType()
	 */
	public Class<?> getObjectType() {
		return Properties.class;
	}

	/**
	 * Called from {@link #afterPropertiesSet()} to fill the managed properties.
	 * <p>
	 * This method *cannot* throw checked exceptions because {@link #afterPropertiesSet()} doesn't
	 * So you are responsible for converting them to runtime exceptions.
	 *
	 */
	protected void configure() {
		put("vco.bind.address", getRuntimeServerIp());

		put("plugin.name", pluginName);

		// Any failure to resolve the configuration path stores "NOT_FOUND" instead of failing bean
		// initialization.
		try {
			put("plugin.config-file", SDKHelper.getConfigurationPathForPluginName(pluginName));
		} catch (final Exception e) {
			put("plugin.config-file", "NOT_FOUND");
		}
	}

	/**
	 * Retrieve the runtime IP address of the current machine. If none can be found,
	 * or it is 0.0.0.0, returns 127.0.0.1
	 *
	 * @return the runtime IP address of the current machine
	 */
	private static String getRuntimeServerIp() {
		// Lookup order is the jboss.bind.address system property, then the local host address,
		// then 127.0.0.1. An empty value at any step falls through to the next.
		String vcoIp = System.getProperty("jboss.bind.address");
		if (StringUtils.isEmpty(vcoIp)) {
			try {
				vcoIp = InetAddress.getLocalHost().getHostAddress();
				log.warn("Using local host IP address: " + vcoIp);
			} catch (final UnknownHostException e) {
				log.warn("Invalid local host IP address: " + e.getMessage());
			}
		}
		if (StringUtils.isEmpty(vcoIp)) {
			vcoIp = "127.0.0.1";
			log.warn("Using default loopback IP address: " + vcoIp);
		}
		if (StringUtils.equals("0.0.0.0", vcoIp)) {
			vcoIp = "127.0.0.1";
			log.warn("Using default loopback IP address: " + vcoIp);
		}
		return vcoIp;
	}

	/**
	 * Put properties into the managed properties on behalf of the sub-classing code
	 * @param name Property Name
	 * @param value Property Value
	 */
	protected final void put(final String name, final Object value) {
		// Properties rejects null names and values with a NullPointerException, so both must be
		// non-null.
		properties.put(name, value);
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.FactoryBean#isSingleton()
	 */

	public boolean isSingleton() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.springframework.beans.factory.InitializingBean#afterPropertiesSet()
	 */
	public void afterPropertiesSet() {
		// This relies on PluginNameAwareBeanPostProcessor having already called setPluginName,
		// since it runs before initialization callbacks.
		configure();
	}

	/* (non-Javadoc)
	 * @see com.vmware.o11n.plugin.sdk.spring.impl.PluginNameAware#setPluginName(java.lang.String)
	 */
	public void setPluginName(final String pluginName) {
		this.pluginName = pluginName;
	}
}
