// Stand-in for the orchestration server's SDK, which no reachable registry serves: only the members
// that this library calls. The server hands an implementation to the plug-in.
package ch.dunes.vso.sdk.api;

import java.util.Properties;

/**
 * Delivers a plug-in's event to the workflow that waits on a watcher.
 */
public interface IPluginPublisher {
	void pushWatcherEvent(String watcherId, Properties properties);
}
