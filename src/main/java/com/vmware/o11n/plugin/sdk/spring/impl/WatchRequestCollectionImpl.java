package com.vmware.o11n.plugin.sdk.spring.impl;

import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A thread safe implementation of {@link WatchRequestCollection} that keeps the watch requests
 * and their attached objects by watcher id and notifies the registered listeners when requests
 * are added, canceled or expired.
 *
 */
public abstract class WatchRequestCollectionImpl implements
		WatchRequestCollection {
	private static final Logger log = LoggerFactory.getLogger(WatchRequestCollectionImpl.class);

	/**
	 * Copy-on-write lets notification loops iterate a snapshot while listeners change. A listener
	 * added mid-notification misses that event.
	 */
	private final List<WatchRequestListener> listeners;
	private final ConcurrentMap<String, WatchRequest> requestsByWatcherId;
	/**
	 * Attached objects are kept apart from requests. removeWatchRequest and replyReceived leave
	 * them in place; only removeObject clears them.
	 */
	private final ConcurrentMap<String, Object> objectsByWatcherId;

	private final String marker;

	private WatchRequestListener allListeners;

	/**
	 * Create a new instance WatchRequestCollectionImpl with the provided
	 * marker, which differentiates this collection from another.
	 *
	 * @param marker
	 *      The marker
	 */
	public WatchRequestCollectionImpl(final String marker) {
		Validate.notEmpty(marker);
		this.marker = marker;
		requestsByWatcherId = new ConcurrentHashMap<String, WatchRequest>();
		listeners = new CopyOnWriteArrayList<WatchRequestListener>();
		objectsByWatcherId = new ConcurrentHashMap<String, Object>();
		// Fans each event out to every listener. A failing listener is logged with its exception,
		// and the rest are still called.
		allListeners = new WatchRequestListener() {
			public void watchRequestAdded(final WatchRequest watchRequest) {
				for (final WatchRequestListener li : listeners) {
					try {
						li.watchRequestAdded(watchRequest);
					} catch (final Exception e) {
						log.warn("error calling back: " + li, e);
					}
				}
			}

			public void watchRequestCanceledOrExpired(final WatchRequest watchRequest) {
				for (final WatchRequestListener li : listeners) {
					try {
						li.watchRequestCanceledOrExpired(watchRequest);
					} catch (final Exception e) {
						log.warn("error calling back: " + li, e);
					}
				}
			}
		};
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection#iterator()
	 */
	public Iterator<WatchRequest> iterator() {
		// The values are copied, so the iterator ignores later changes, and its remove() does not
		// affect this collection.
		return new ArrayList<WatchRequest>(requestsByWatcherId.values()).iterator();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection#addWatcherListener(com.vmware.o11n.plugin.sdk
	 * .spring.watch.WatchRequestListener)
	 */
	public void addWatcherListener(final WatchRequestListener li) {
		Validate.notNull(li);
		listeners.add(li);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see
	 * com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection#removeWatcherListener(com.vmware.o11n.plugin.sdk
	 * .spring.watch.WatchRequestListener)
	 */
	public void removeWatcherListener(final WatchRequestListener li) {
		Validate.notNull(li);
		listeners.remove(li);
	}

	/**
	 * @param req
	 *      WatchRequest
	 */
	public void addWatchRequest(final WatchRequest req) {
		// Requests are keyed by id. A second request with the same id replaces the first, yet
		// listeners hear about both.
		requestsByWatcherId.put(req.getId(), req);
		allListeners.watchRequestAdded(req);
	}

	/**
	 * @param req
	 *      WatchRequest
	 */
	public void removeWatchRequest(final WatchRequest req) {
		requestsByWatcherId.remove(req.getId());
		// Listeners are notified even when no request with this id was stored.
		allListeners.watchRequestCanceledOrExpired(req);
	}

	/**
	 * Return the unique marker that differentiates this collection from another
	 *
	 * @return The unique marker
	 */
	public String getMarker() {
		return marker;
	}

	/* (non-Javadoc)
	 * @see com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection#getObject(com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest)
	 */
	@SuppressWarnings("unchecked")
	public <T> T getObject(final WatchRequest watchRequest) {
		Validate.notNull(watchRequest);
		return (T) objectsByWatcherId.get(watchRequest.getId());
	}

	/* (non-Javadoc)
	 * @see com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection#setObject(com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest, java.lang.Object)
	 */
	public <T> void setObject(final WatchRequest watchRequest, final T object) {
		Validate.notNull(watchRequest);
		Validate.notNull(object);
		// A null object is rejected, so removeObject is the only way to clear an entry.
		objectsByWatcherId.put(watchRequest.getId(), object);
	}

	/* (non-Javadoc)
	 * @see com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection#removeObject(com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest)
	 */
	@SuppressWarnings("unchecked")
	public <T> T removeObject(final WatchRequest watchRequest) {
		Validate.notNull(watchRequest);
		return (T) objectsByWatcherId.remove(watchRequest.getId());
	}

	/**
	 * Invoked to notify this collection that a reply was received for the
	 * provided watch request.
	 *
	 * @param watchRequest Watch Request
	 */
	public void replyReceived(final WatchRequest watchRequest) {
		// Unlike removeWatchRequest, this does not notify listeners.
		requestsByWatcherId.remove(watchRequest.getId());
	}
}
