/*
 * Declares a serializable, iterable set of watch requests that notifies registered listeners,
 * creates plugin triggers, extracts their unique ids, and lets callers attach one object per
 * request.
 */
package com.vmware.o11n.plugin.sdk.spring.watch;

import ch.dunes.vso.sdk.api.PluginTrigger;

import java.io.Serializable;

public interface WatchRequestCollection extends Iterable<WatchRequest>, Serializable {
    void addWatcherListener(WatchRequestListener l);

    void removeWatcherListener(WatchRequestListener l);

    PluginTrigger newPluginTrigger();

    <T> T getObject(WatchRequest wr);

    <T> T removeObject(WatchRequest wr);

    <T> void setObject(WatchRequest wr, T object);

    String extractUniquePluginTriggerId(PluginTrigger pt);
}
