package com.vmware.o11n.plugin.sdk.spring;

import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

/**
 * Base of a plug-in's factory: it holds the session id and the notification handler that the server
 * hands to the factory it makes for a session.
 */
public abstract class AbstractSpringPluginFactory {
	private final String sessionID;

	private final IPluginNotificationHandler pluginNotificationHandler;

	protected AbstractSpringPluginFactory(final String sessionID,
			final IPluginNotificationHandler pluginNotificationHandler) {
		this.sessionID = sessionID;
		this.pluginNotificationHandler = pluginNotificationHandler;
	}

	public String getSessionID() {
		return sessionID;
	}

	public IPluginNotificationHandler getPluginNotificationHandler() {
		return pluginNotificationHandler;
	}
}
