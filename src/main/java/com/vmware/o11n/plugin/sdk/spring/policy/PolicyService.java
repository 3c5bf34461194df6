package com.vmware.o11n.plugin.sdk.spring.policy;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.Properties;

/**
 * Registers listeners per inventory type and gives access to trigger events that were missed.
 */
public interface PolicyService {

	public void addPolicyListener(String type, PolicyListener li);

	public void removePolicyListener(String type, PolicyListener li);

	/**
	 * Retrieve the event properties of a trigger that is missed.
	 * 
	 * @param inventoryRef - the object that raised the trigger
	 * @param triggerName - the name that the trigger was activated with
	 * @return - null if no lost trigger was found
	 */
	Properties retrieveLostActivatedTrigger(InventoryRef inventoryRef, String triggerName);

	/**
	 * Start the listener service.
	 */
	void start();

}
