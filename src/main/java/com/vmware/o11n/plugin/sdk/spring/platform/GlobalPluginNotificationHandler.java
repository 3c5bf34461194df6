package com.vmware.o11n.plugin.sdk.spring.platform;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

/**
 * Callbacks that tell the inventory service about changes. Per-element methods take the affected
 * reference, while notifyElementsInvalidate covers the whole inventory.
 */
public interface GlobalPluginNotificationHandler {
	/**
	 * Sent to the inventory service when a new or updated (e.g. name changed) object
	 * with an identifier is added to the inventory
	 * 
	 * @param ref - the reference with changes information
	 */
	void notifyElementUpdated(InventoryRef ref);

	/**
	 * Sent to the inventory service when the full inventory should be invalidated.
	 */
	void notifyElementsInvalidate();

	/**
	 * Sent to the inventory service when an object has been removed from the inventory (e.g. no longer exists).
	 * 
	 * @param ref - the reference that has to be removed
	 */
	void notifyElementDeleted(InventoryRef ref);

	/**
	 * Send to the inventory service when an object has been updated (e.g. new object has been added to a collection).
	 * 
	 * @param ref - the reference with changes information
	 */
	void notifyElementInvalidate(InventoryRef ref);
}
