// Stand-in for the orchestration server's SDK, which no reachable registry serves: only the members
// that this library calls. The server hands an implementation to the plug-in.
package ch.dunes.vso.sdk.api;

import java.util.Properties;

/**
 * Delivers the triggers and gauges of a policy on an inventory object to the server.
 */
public interface IPluginEventPublisher {
	void pushTrigger(String type, String id, String triggerName, Properties properties);

	void pushGauge(String type, String id, String gaugeName, String deviceName, double value);
}
