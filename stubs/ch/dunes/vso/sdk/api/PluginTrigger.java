// Stand-in for the orchestration server's SDK, which no reachable registry serves: only the members
// that this library calls.
package ch.dunes.vso.sdk.api;

import java.util.Properties;

/**
 * What a plug-in hands to a workflow that is to wait for an event of the plug-in.
 */
public class PluginTrigger {
	private String moduleName;

	private long timeout;

	private Properties properties;

	public void setModuleName(final String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * @param timeout
	 *            in milliseconds; zero or less waits without end
	 */
	public void setTimeout(final long timeout) {
		this.timeout = timeout;
	}

	long getTimeout() {
		return timeout;
	}

	public Properties getProperties() {
		return properties;
	}

	public void setProperties(final Properties properties) {
		this.properties = properties;
	}
}
