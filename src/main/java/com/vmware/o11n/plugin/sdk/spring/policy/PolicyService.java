package com.vmware.o11n.plugin.sdk.spring.policy;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.Properties;

/**
 * Registers listeners per policy name and gives access to trigger events that were missed.
 */
public interface PolicyService {

	public void addPolicyListener(String policyName, PolicyListener li);

	public void removePolicyListener(String policyName, PolicyListener li);

	/**
	 * Retrieve the the event properties of a trigger that is missed.
	 * 
	 * @param inventoryRef - the object that raised the trigger
	 * @param triggerId - the custom id that is added as part of the trigger properties
	 * @return - null if no lost trigger was found
	 */
	Properties retrieveLostActivatedTrigger(InventoryRef inventoryRef, String triggerId);

	/**
	 * Start the listener service.
	 */
	void start();

}
