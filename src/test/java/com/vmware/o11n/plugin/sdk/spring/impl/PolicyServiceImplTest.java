/*
 * Runs PolicyServiceImpl without Spring. A Host listener records start and stop, and on start it
 * fires the trigger hot twice and one gauge; a publisher records each push. The tests check when a
 * policy starts and how fired triggers are kept for retrieval. They also check what unregistering
 * drops, and that unregistering while another policy saves triggers breaks neither.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.dunes.vso.sdk.api.IPluginEventPublisher;

import com.vmware.o11n.plugin.sdk.spring.InventoryRef;
import com.vmware.o11n.plugin.sdk.spring.policy.Policy;
import com.vmware.o11n.plugin.sdk.spring.policy.PolicyListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

class PolicyServiceImplTest {
	/**
	 * Synchronized because the third test pushes from a background thread.
	 */
	private final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
	private final PolicyServiceImpl service = new PolicyServiceImpl();
	private final InventoryRef host = new InventoryRef("Host", "host-1");

	private final IPluginEventPublisher publisher = new IPluginEventPublisher() {
		public void pushTrigger(final String type, final String id, final String name, final Properties props) {
			heard.add("trigger " + type + " " + id + " " + name + " " + props);
		}

		public void pushGauge(final String type, final String id, final String name, final String device,
				final double value) {
			heard.add("gauge " + type + " " + id + " " + name + " " + device + " " + value);
		}
	};

	private static Properties props(final String value) {
		final Properties props = new Properties();
		props.put("n", value);
		return props;
	}

	/**
	 * Added in the constructor, so each test's new instance starts with it.
	 */
	PolicyServiceImplTest() {
		service.addPolicyListener("Host", new PolicyListener() {
			public void policyStarted(final Policy policy) {
				heard.add("started " + policy.getInventoryRef().getId());
				policy.activateTrigger("hot", props("1"));
				policy.activateTrigger("hot", props("2"));
				policy.activateGauge("load", "cpu0", 0.5);
			}

			public void policyStopped(final Policy policy) {
				heard.add("stopped " + policy.getInventoryRef().getId());
			}
		});
	}

	@Test
	void registeredPublisherStartsAPolicyAfterStart() {
		service.registerEventPublisher(new InventoryRef("Host", "host-1"), publisher);
		// No listener takes Vm here, so vm-1 gets no policy.
		service.registerEventPublisher(new InventoryRef("Vm", "vm-1"), publisher);
		assertEquals(List.of(), heard);
		service.start();
		assertEquals(List.of("started host-1", "trigger Host host-1 hot {n=1}", "trigger Host host-1 hot {n=2}",
				"gauge Host host-1 load cpu0 0.5"), heard);
		// Kept triggers come back oldest first, one per call; an equal new reference finds them,
		// and a third call finds none.
		assertEquals(props("1"), service.retrieveLostActivatedTrigger(new InventoryRef("Host", "host-1"), "hot"));
		assertEquals(props("2"), service.retrieveLostActivatedTrigger(host, "hot"));
		assertNull(service.retrieveLostActivatedTrigger(host, "hot"));
	}

	@Test
	void unregisteredPublisherStopsItsPolicyAndDropsItsLostTriggers() {
		service.start();
		service.registerEventPublisher(host, publisher);
		// Drops what the policy's start recorded, leaving only the stop to check.
		heard.clear();
		service.unregisterEventPublisher(host, publisher);
		assertEquals(List.of("stopped host-1"), heard);
		assertNull(service.retrieveLostActivatedTrigger(host, "hot"));
	}

	@Test
	void unregisteringWhileAnotherPolicySavesTriggersFailsNeither() {
		final List<Policy> vms = new ArrayList<Policy>();
		service.addPolicyListener("Vm", new PolicyListener() {
			public void policyStarted(final Policy policy) {
				vms.add(policy);
			}

			public void policyStopped(final Policy policy) {
			}
		});
		service.start();
		service.registerEventPublisher(new InventoryRef("Vm", "vm-1"), publisher);
		// Saving 20000 triggers gives the loop below time to register and unregister host many
		// times at once.
		final CompletableFuture<Void> saving = CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 20000; i++) {
				vms.get(0).activateTrigger("t" + i, props("" + i));
			}
		});
		while (!saving.isDone()) {
			service.registerEventPublisher(host, publisher);
			service.unregisterEventPublisher(host, publisher);
		}
		// Rethrows any exception that the saving thread hit, failing the test.
		saving.join();
		// The first trigger saved is still there after the churn.
		assertEquals(props("0"), service.retrieveLostActivatedTrigger(new InventoryRef("Vm", "vm-1"), "t0"));
	}
}
