package com.vmware.o11n.plugin.sdk.spring.policy;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.Properties;

import org.apache.commons.lang.Validate;

/**
 * A start / stop policy has been started or stopped. Additional policy parameters (name, description, parameters) can be
 * retrieved.
 */
public abstract class Policy {
	private final InventoryRef inventoryRef;

	/**
	 * The inventory object is required and cannot change afterwards; null is rejected here.
	 */
	protected Policy(InventoryRef object) {
		Validate.notNull(object);
		this.inventoryRef = object;
	}

	public final InventoryRef getInventoryRef() {
		return inventoryRef;
	}

	public abstract void activateTrigger(String triggerName, Properties properties);

	public abstract void activateGauge(String gaugeName, String counterName, double value);
}
