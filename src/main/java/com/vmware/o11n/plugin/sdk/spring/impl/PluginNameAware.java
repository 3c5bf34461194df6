package com.vmware.o11n.plugin.sdk.spring.impl;

/**
 * An object that wants to receive the name of the plug-in it belongs to.
 *
 */
public interface PluginNameAware {
	/**
	 * Set the name of the plug-in. This is called by
	 * {@link PluginNameAwareBeanPostProcessor} before bean initialization.
	 *
	 * @param pluginName
	 *            Name of the plugin being loaded
	 */
	void setPluginName(String pluginName);
}
