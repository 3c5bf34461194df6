/*
 * Tracks open platform watchers as WatchRequest objects, passes their add and cancel events to
 * registered listeners and to WatchRequestCollections keyed by marker, and builds the
 * PluginTriggers those watchers wait on. addWatcher and removeWatcher do not change the shared
 * maps directly; they queue their work on watcherBuffer, and start() calls release on it. When a
 * request's replyWith runs, the request leaves the active map and the matching collections are
 * told. The reply is then pushed to the platform publisher and also kept in a bounded map, so a
 * caller that missed it can fetch it once by trigger id. setPluginName must run before any reply
 * is stored or retrieved, because it is what creates that bounded map.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import ch.dunes.vso.sdk.api.IPluginPublisher;
import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;

import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestListener;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestService;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final public class WatchRequestServiceImpl implements WatchRequestService,
        PluginNameAware {
    private static final Logger log = LoggerFactory
            .getLogger(WatchRequestServiceImpl.class);

    /**
     * Default size of the lost-reply map, used when the system property read in setPluginName is
     * missing or is not an integer.
     */
    private static final int MAX_TRIGGERS = 200;

    /**
     * Copy-on-write, so listeners can be added or removed while allListeners is iterating over
     * them.
     */
    private final List<WatchRequestListener> listeners = new CopyOnWriteArrayList<WatchRequestListener>();

    private IPluginPublisher pluginPublisher;

    private final ConcurrentMap<String, WatchRequest> activeRequestsByWatcherId = new ConcurrentHashMap<String, WatchRequest>();

    /**
     * Bounded LRU map from trigger id to the reply properties; it stays null until setPluginName
     * runs.
     */
    private Map<String, Properties> lostRepliesByUniqueTriggerId;

    private String pluginName;

    /**
     * Keyed by marker string; newWatchRequestCollection hands back the same instance for the same
     * marker.
     */
    private ConcurrentMap<String, WatchRequestCollectionImpl> watchRequestCollectionsByMarker = new ConcurrentHashMap<String, WatchRequestCollectionImpl>();

    /**
     * Composite listener that forwards each event to every entry in listeners.
     */
    private WatchRequestListener allListeners;

    private TaskBuffer watcherBuffer = new TaskBuffer();

    public WatchRequestServiceImpl() {
        allListeners = new WatchRequestListener() {
            @Override
            public void watchRequestAdded(WatchRequest watchRequest) {
                for (WatchRequestListener li : listeners) {
                    // Each callback is guarded on its own, so a failing listener is logged and the
                    // remaining listeners still get the event.
                    try {
                        li.watchRequestAdded(watchRequest);
                    } catch (Exception e) {
                        log.warn("error calling back: " + li, e);
                    }
                }
            }

            @Override
            public void watchRequestCanceledOrExpired(
                    WatchRequest watchRequest) {
                for (WatchRequestListener li : listeners) {
                    try {
                        li.watchRequestCanceledOrExpired(watchRequest);
                    } catch (Exception e) {
                        log.warn("error calling back: " + li, e);
                    }
                }
            }
        };
    }

    public void removeWatcher(final String id) {
        // The removal goes through watcherBuffer, the same queue that addWatcher's registration
        // uses.
        watcherBuffer.queueTaskForLater(new Runnable() {
            @Override
            public void run() {
                WatchRequest watchRequest = activeRequestsByWatcherId.remove(id);
                // Null when the id was never registered or its request has already replied; in
                // that case nobody is notified.
                if (watchRequest != null) {
                    allListeners.watchRequestCanceledOrExpired(watchRequest);
                    notifyRemovedInCollections(watchRequest);
                }
            }
        });
    }

    public void addWatcher(PluginWatcher watcher) {
        final WatchRequest watchRequest = new WatchRequest(watcher) {
            @Override
            public void replyWith(Properties properties) {
                activeRequestsByWatcherId.remove(this.getId());

                for (WatchRequestCollectionImpl list : watchRequestCollectionsByMarker
                        .values()) {

                    if (this.isMarkedAs(list.getMarker())) {
                        list.replyReceived(this);
                    }
                }

                pluginPublisher.pushWatcherEvent(this.getWatcher().getId(),
                        properties);

                // Stored replies let retrieveLostReply hand them out later. With the default size
                // of 200, storing a 201st reply evicts the least recently used one. Requests
                // without a trigger id, or with null properties, are not stored.
                String triggerId = getUniqueTriggerId();
                if (triggerId != null && properties != null) {
                    lostRepliesByUniqueTriggerId.put(triggerId, properties);
                }
            }
        };

        // The watcher's timeout date is set right away, before the queued registration runs.
        watcher.setTimeoutDate();

        watcherBuffer.queueTaskForLater(new Runnable() {
            @Override
            public void run() {
                activeRequestsByWatcherId.put(watchRequest.getId(),
                        watchRequest);

                allListeners.watchRequestAdded(watchRequest);
                notifyAddedInCollections(watchRequest);
            }
        });
    }

    /**
     * Only collections whose marker the request carries receive it, so one request may land in
     * several collections or in none.
     */
    private void notifyAddedInCollections(WatchRequest watchRequest) {
        for (WatchRequestCollectionImpl list : watchRequestCollectionsByMarker
                .values()) {
            if (watchRequest.isMarkedAs(list.getMarker())) {
                list.addWatchRequest(watchRequest);
            }
        }
    }

    private void notifyRemovedInCollections(WatchRequest watchRequest) {
        for (WatchRequestCollectionImpl list : watchRequestCollectionsByMarker
                .values()) {
            if (watchRequest.isMarkedAs(list.getMarker())) {
                list.removeWatchRequest(watchRequest);
            }
        }
    }

    @Override
    public void addWatcherListener(WatchRequestListener li) {
        Validate.notNull(li);
        listeners.add(li);
    }

    @Override
    public void removeWatcherListener(WatchRequestListener li) {
        Validate.notNull(li);
        listeners.remove(li);
    }

    public void setPluginPublisher(IPluginPublisher pluginPublisher) {
        Validate.notNull(pluginPublisher);
        this.pluginPublisher = pluginPublisher;
    }

    @Override
    public PluginTrigger newPluginTrigger(String marker) {
        PluginTrigger res = new PluginTrigger();

        res.setModuleName(pluginName);
        res.setTimeout(-1L);
        Properties properties = new Properties();

        // A fresh random UUID gives each trigger an id that extractUniquePluginTriggerId can read
        // back. The marker, if given, is stored as a property key so collections can be matched to
        // it.
        properties.put(TRIGGER_UNIQUE_ID, newId());
        if (marker != null) {
            properties.put(marker, "marker");
        }
        res.setProperties(properties);

        return res;
    }

    private String newId() {
        return UUID.randomUUID().toString();
    }

    @Override
    public void setPluginName(String pluginName) {
        this.pluginName = pluginName;

        // For a plugin named foo the property is o11n.plugin.foo.max-triggers. A missing value
        // makes parseInt throw, and the default of 200 is kept.
        String propName = "o11n.plugin." + pluginName + ".max-triggers";
        String value = System.getProperty(propName);
        int maxTriggers = MAX_TRIGGERS;
        try {
            maxTriggers = Integer.parseInt(value);
        } catch (Exception e) {
            // NOOP
        }
        // LRUMap is not thread-safe, so it is wrapped in a synchronized map. Calling this method
        // again replaces the map and drops any stored replies.
        lostRepliesByUniqueTriggerId = Collections
                .synchronizedMap(new LRUMap(maxTriggers));
    }

    @Override
    public String extractUniquePluginTriggerId(PluginTrigger trigger) {
        Validate.notNull(trigger);
        Properties props = trigger.getProperties();
        // A trigger without properties yields null, as does one whose properties lack the id.
        if (props != null) {
            return props.getProperty(TRIGGER_UNIQUE_ID);
        }
        return null;
    }

    @Override
    public Properties retrieveLostReply(PluginTrigger trigger) {
        return retrieveLostReply(extractUniquePluginTriggerId(trigger));
    }

    @Override
    public Properties retrieveLostReply(String triggerId) {

        // Removing the entry means each stored reply is returned at most once; a second call with
        // the same id gets null.
        return lostRepliesByUniqueTriggerId.remove(triggerId);
    }

    @Override
    public WatchRequestCollection newWatchRequestCollection(String marker) {
        Validate.notEmpty(marker);
        // The lock makes the lookup and the insert a single step, so concurrent calls with the
        // same marker cannot create two collections.
        synchronized (watchRequestCollectionsByMarker) {
            WatchRequestCollectionImpl watchRequestList = watchRequestCollectionsByMarker
                    .get(marker);
            if (watchRequestList == null) {
                // The subclass sends trigger creation back to this service with its own marker, so
                // the triggers it creates carry that marker.
                watchRequestList = new WatchRequestCollectionImpl(marker) {

                    @Override
                    public PluginTrigger newPluginTrigger() {
                        return WatchRequestServiceImpl.this
                                .newPluginTrigger(this.getMarker());
                    }

                    @Override
                    public String extractUniquePluginTriggerId(
                            PluginTrigger trigger) {
                        return WatchRequestServiceImpl.this
                                .extractUniquePluginTriggerId(trigger);
                    }

                };

                watchRequestCollectionsByMarker.put(marker, watchRequestList);
            }

            return watchRequestList;
        }
    }

    @Override
    public void start() {
        // Calls release on watcherBuffer, the queue to which addWatcher and removeWatcher hand
        // their work.
        watcherBuffer.release();
    }

}
