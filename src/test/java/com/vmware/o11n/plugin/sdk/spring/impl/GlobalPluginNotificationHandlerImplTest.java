/*
 * Registers two factories whose handlers record what they hear, tagged with their session. It
 * sends each kind of notification once and checks that both factories heard all of them.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import ch.dunes.vso.sdk.api.IPluginNotificationHandler;

import com.vmware.o11n.plugin.sdk.spring.AbstractSpringPluginFactory;
import com.vmware.o11n.plugin.sdk.spring.InventoryRef;

import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

class GlobalPluginNotificationHandlerImplTest {
	/**
	 * Sorted, so the check does not depend on the order in which the factories are reached.
	 */
	private final Set<String> heard = new TreeSet<String>();

	private AbstractSpringPluginFactory factory(final String session) {
		return new AbstractSpringPluginFactory(session, new IPluginNotificationHandler() {
			public void notifyElementUpdated(final String type, final String id) {
				heard.add(session + " updated " + type + " " + id);
			}

			public void notifyElementInvalidate(final String type, final String id) {
				heard.add(session + " invalidate " + type + " " + id);
			}

			public void notifyElementDeleted(final String type, final String id) {
				heard.add(session + " deleted " + type + " " + id);
			}
		}) {
		};
	}

	@Test
	void notificationsReachEveryFactory() {
		final GlobalPluginNotificationHandlerImpl handler = new GlobalPluginNotificationHandlerImpl();
		handler.addFactory(factory("a"));
		handler.addFactory(factory("b"));
		final InventoryRef ref = new InventoryRef("Host", "host-1");
		handler.notifyElementUpdated(ref);
		handler.notifyElementDeleted(ref);
		handler.notifyElementInvalidate(ref);
		// With no object named, the handlers get an invalidate with null type and id.
		handler.notifyElementsInvalidate();
		// Listed in the set's sorted order: session first, then deleted, invalidate, updated.
		assertEquals(List.of("a deleted Host host-1", "a invalidate Host host-1", "a invalidate null null",
				"a updated Host host-1", "b deleted Host host-1", "b invalidate Host host-1", "b invalidate null null",
				"b updated Host host-1"), List.copyOf(heard));
	}
}
