// Stand-in for the orchestration server's SDK, which no reachable registry serves: only the members
// that this library calls, and the constructor the server uses.
package ch.dunes.vso.sdk.api;

import java.util.Date;
import java.util.UUID;

/**
 * What the server makes when a workflow waits on a trigger; the server then registers it with the
 * plug-in.
 */
public class PluginWatcher {
	private final String id = UUID.randomUUID().toString();

	private final PluginTrigger trigger;

	private Date timeoutDate;

	public PluginWatcher(final PluginTrigger trigger) {
		this.trigger = trigger;
	}

	public String getId() {
		return id;
	}

	public PluginTrigger getTrigger() {
		return trigger;
	}

	/**
	 * Fixes when the watch expires from the trigger's timeout; a trigger without one never expires.
	 */
	public void setTimeoutDate() {
		timeoutDate = trigger.getTimeout() > 0 ? new Date(System.currentTimeMillis() + trigger.getTimeout()) : null;
	}
}
