package com.vmware.o11n.plugin.sdk.spring.policy;

/**
 * Notification events for start and stop policy requests. The listener should retrieve the configured trigger / gauges
 * and activate them. See {@link Policy} for activation of triggers / gauges.
 * Trigger / gauges should always be activated on the same or a child object.
 * When the policy is removed the listener will be automatically removed as well.
 */
public interface PolicyListener {

	/**
	 * A new policy has been started. The properties describe the policy and its inventory entry.
	 * 
	 * @param policy - the parameters of the start policy request
	 */
	void policyStarted(Policy policy);

	/**
	 * An policy stop request.
	 * 
	 * @param policy - the parameters of the stop request including its inventory object
	 */
	void policyStopped(Policy policy);

}
