package com.vmware.o11n.plugin.sdk.spring.impl;

import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.o11n.plugin.sdk.spring.platform.GlobalPluginNotificationHandler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.Validate;

/**
 * This is the real implementation of a {@link GlobalPluginNotificationHandler}. Basically it knows about all the
 * registered {@link AbstractSpringPluginFactory}s and forwards the notification requests to the corresponding methods
 * on the plug-in notification handler of the factories.
 *
 */
public final class GlobalPluginNotificationHandlerImpl implements
		GlobalPluginNotificationHandler {
	/**
	 * Factories are keyed by session id, so a second factory with the same id replaces the first.
	 * The concurrent map lets the notify loops run while factories are added or removed; a factory
	 * added mid-loop may or may not be notified.
	 */
	private final Map<String, AbstractSpringPluginFactory> factories = new ConcurrentHashMap<String, AbstractSpringPluginFactory>();

	/**
	 * Add a factory to the set of factories known to this handler
	 *
	 * @param factory
	 *     The factory
	 */
	public void addFactory(final AbstractSpringPluginFactory factory) {
		// The session id must be non-null, because ConcurrentHashMap rejects null keys.
		factories.put(factory.getSessionID(), factory);
	}

	/**
	 * Remove a factory from the set of factories known to this handler
	 *
	 * @param factory
	 *     The factory
	 */
	public void removeFactory(final AbstractSpringPluginFactory factory) {
		factories.remove(factory.getSessionID());
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.platform.GlobalPluginNotificationHandler#notifyElementUpdated(com.vmware
	 * .o11n.plugin.sdk.spring.InventoryRef)
	 */
	public void notifyElementUpdated(final InventoryRef ref) {
		Validate.notNull(ref);
		// Every registered factory receives the notification, whatever the ref's type.
		for (final AbstractSpringPluginFactory factory : factories.values()) {
			factory.getPluginNotificationHandler().notifyElementUpdated(ref.getType(), ref.getId());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.platform.GlobalPluginNotificationHandler#notifyElementsInvalidate()
	 */
	public void notifyElementsInvalidate() {
		for (final AbstractSpringPluginFactory factory : factories.values()) {
			// With no ref, a null type and id are forwarded to each factory's handler.
			factory.getPluginNotificationHandler().notifyElementInvalidate(null, null);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.platform.GlobalPluginNotificationHandler#notifyElementDeleted(com.vmware
	 * .o11n.plugin.sdk.spring.InventoryRef)
	 */
	public void notifyElementDeleted(final InventoryRef ref) {
		Validate.notNull(ref);
		for (final AbstractSpringPluginFactory factory : factories.values()) {
			factory.getPluginNotificationHandler().notifyElementDeleted(ref.getType(), ref.getId());
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.platform.GlobalPluginNotificationHandler#notifyElementInvalidate(com.vmware
	 * .o11n.plugin.sdk.spring.InventoryRef)
	 */
	public void notifyElementInvalidate(final InventoryRef ref) {
		Validate.notNull(ref);
		for (final AbstractSpringPluginFactory factory : factories.values()) {
			factory.getPluginNotificationHandler().notifyElementInvalidate(ref.getType(), ref.getId());
		}
	}
}
