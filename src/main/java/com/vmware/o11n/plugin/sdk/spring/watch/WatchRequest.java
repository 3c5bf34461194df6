package com.vmware.o11n.plugin.sdk.spring.watch;

import ch.dunes.vso.sdk.api.PluginWatcher;

import java.util.Properties;

import org.apache.commons.lang3.Validate;

/**
 * Base for a watch bound to one non-null PluginWatcher; subclasses decide how replyWith delivers
 * properties.
 */
public abstract class WatchRequest {
    private final PluginWatcher watcher;

    public WatchRequest(PluginWatcher watcher) {
        // Rejects null here so every getter can dereference watcher without checks.
        Validate.notNull(watcher);
        this.watcher = watcher;
    }

    public final PluginWatcher getWatcher() {
        return watcher;
    }

    public final String getId() {
        return watcher.getId();
    }

    /**
     * Tells if we have a special entry in trigger properties with the given key, so trigger can be identified as in a
     * specific group of trigger requests
     *
     * @param marker the marker key to search for
     * @return true if the trigger properties contain an entry for the marker key
     */
    public final boolean isMarkedAs(String marker) {
        if (marker == null) return false;

        final Properties props = watcher.getTrigger().getProperties();
        if (props != null) {
            // Only presence counts; any value, even empty, marks the trigger.
            return props.getProperty(marker) != null;
        }

        return false;
    }

    public final String getUniqueTriggerId() {
        final Properties props = watcher.getTrigger().getProperties();
        if (props != null) {
            // Null when the trigger has no properties or no such entry.
            return props.getProperty(WatchRequestService.TRIGGER_UNIQUE_ID);
        }
        return null;
    }

    public final Properties getTriggerProperties() {
        return watcher.getTrigger().getProperties();
    }

    public abstract void replyWith(Properties props);
}
