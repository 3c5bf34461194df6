// Stand-in for the orchestration server's SDK, which no reachable registry serves: only the members
// that this library calls.
package ch.dunes.vso.sdk.helper;

import java.nio.file.Paths;

/**
 * Where the server keeps its plug-ins' files.
 */
public final class SDKHelper {
	/**
	 * The folder of the plug-ins' configuration files; the system property of this name overrides it.
	 */
	public static final String CONFIGURATION_FOLDER = "plugin.configuration.folder";

	private SDKHelper() {
	}

	/**
	 * @return the absolute path of the named plug-in's configuration file
	 * @throws IllegalArgumentException
	 *             for a null or empty plug-in name
	 */
	public static String getConfigurationPathForPluginName(final String pluginName) {
		if (pluginName == null || pluginName.isEmpty()) {
			throw new IllegalArgumentException("no plug-in name");
		}
		final String folder = System.getProperty(CONFIGURATION_FOLDER, "conf/plugins");
		return Paths.get(folder, pluginName + ".properties").toAbsolutePath().toString();
	}
}
