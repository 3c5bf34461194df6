/*
 * Drives the watch request service without Spring, using a service-wide listener, a collection
 * named marker with its own listener, and a publisher that records pushes. Watchers added before
 * start are held back, and start announces them in order. A reply made through the collection is
 * pushed and removes the request. It is then kept for exactly one lost-reply lookup.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;

import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class WatchRequestServiceImplTest {
	private final List<String> heard = new ArrayList<String>();

	private WatchRequestListener listener(final String name) {
		return new WatchRequestListener() {
			public void watchRequestAdded(final WatchRequest wr) {
				heard.add(name + " added " + wr.getId());
			}

			public void watchRequestCanceledOrExpired(final WatchRequest wr) {
				heard.add(name + " removed " + wr.getId());
			}
		};
	}

	@Test
	void queuesWatchersUntilStartTellsListenersAndKeepsTheReplyOnce() {
		final WatchRequestServiceImpl service = new WatchRequestServiceImpl();
		service.setPluginName("test");
		service.setPluginPublisher((id, props) -> heard.add("pushed " + id + " " + props));
		service.addWatcherListener(listener("service"));
		final WatchRequestCollection marked = service.newWatchRequestCollection("marker");
		marked.addWatcherListener(listener("marked"));

		final PluginTrigger trigger = marked.newPluginTrigger();
		final PluginWatcher watcher = new PluginWatcher(trigger);
		service.addWatcher(watcher);
		// A trigger made by the service itself belongs to no collection, so only the service
		// listener hears of it.
		final PluginWatcher unmarked = new PluginWatcher(service.newPluginTrigger(null));
		service.addWatcher(unmarked);
		assertEquals(List.of(), heard);

		service.start();
		// The service listener hears of a request before the collection's listener does.
		assertEquals(List.of("service added " + watcher.getId(), "marked added " + watcher.getId(),
				"service added " + unmarked.getId()), heard);
		heard.clear();
		service.removeWatcher(unmarked.getId());
		// The collection's listener hears nothing, since the removed watch was not in it.
		assertEquals(List.of("service removed " + unmarked.getId()), heard);

		final Properties reply = new Properties();
		reply.put("answer", "42");
		heard.clear();
		marked.iterator().next().replyWith(reply);
		assertEquals(List.of("pushed " + watcher.getId() + " {answer=42}"), heard);
		// The reply took the request out of the collection.
		assertFalse(marked.iterator().hasNext());
		assertEquals(reply, service.retrieveLostReply(trigger));
		assertNull(service.retrieveLostReply(trigger));
	}
}
