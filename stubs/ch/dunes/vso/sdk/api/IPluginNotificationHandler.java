// Stand-in for the orchestration server's SDK, which no reachable registry serves: only the members
// that this library calls. The server hands an implementation to each plug-in factory.
package ch.dunes.vso.sdk.api;

/**
 * Tells the server's inventory that objects of a plug-in changed.
 */
public interface IPluginNotificationHandler {
	void notifyElementUpdated(String type, String id);

	void notifyElementInvalidate(String type, String id);

	void notifyElementDeleted(String type, String id);
}
