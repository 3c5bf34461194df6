/*
 * Checks the bind address, plug-in name and configuration path that dynamic properties yield. It
 * does so once through the example context and once set up by hand, with the jboss.bind.address
 * system property set and unset.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.InetAddress;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import example.Example;

class DynamicPropertiesTest {

	@AfterEach
	void clear() {
		// The system property is JVM-wide, so it is cleared to keep it from reaching other tests.
		System.clearProperty("jboss.bind.address");
	}

	/**
	 * Does by hand what the context does: sets the name, finishes setup and takes the Properties.
	 */
	private static Properties configured(final String pluginName) {
		final DynamicProperties dynamicProperties = new DynamicProperties();
		dynamicProperties.setPluginName(pluginName);
		dynamicProperties.afterPropertiesSet();
		return dynamicProperties.getObject();
	}

	@Test
	void contextGivesBindAddressPluginNameAndConfigurationFile() throws Exception {
		try (GenericApplicationContext context = Example.context("demo", (id, props) -> {
		}, Executors.newSingleThreadExecutor())) {
			final Properties props = context.getBean("dynamicProperties", Properties.class);
			assertEquals(InetAddress.getLocalHost().getHostAddress(), props.get("vco.bind.address"));
			assertEquals("demo", props.get("plugin.name"));
			assertEquals(Paths.get("conf/plugins/demo.properties").toAbsolutePath().toString(),
					props.get("plugin.config-file"));
		}
	}

	@Test
	void bindAddressComesFromTheSystemPropertyButNotFromAnyAddress() {
		System.setProperty("jboss.bind.address", "server.example");
		assertEquals("server.example", configured("demo").get("vco.bind.address"));
		System.setProperty("jboss.bind.address", "0.0.0.0");
		assertEquals("127.0.0.1", configured("demo").get("vco.bind.address"));
	}

	@Test
	void configurationFileThatCannotBeHadIsNotFound() {
		// An empty plug-in name gives no path, so NOT_FOUND is expected.
		assertEquals("NOT_FOUND", configured("").get("plugin.config-file"));
	}
}
