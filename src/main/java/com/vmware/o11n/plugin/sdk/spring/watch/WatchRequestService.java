package com.vmware.o11n.plugin.sdk.spring.watch;

import ch.dunes.vso.sdk.api.PluginTrigger;

import java.util.Properties;

/**
 * Watch requests manager service which manages the lifecycle of {@link WatchRequest watch requests}.
 *
 */
public interface WatchRequestService {

   /**
    * Name of the reserved property name that matches with the unique ID of a plugin trigger.
    */
   public static final String TRIGGER_UNIQUE_ID = "_watchRequestUniqueId";

   /**
    * Adds a listener to changes on the collection of watch requests.
    * 
    * @param listener The listener on the collection of watch requests.
    */
   public void addWatcherListener(WatchRequestListener listener);

   /**
    * Removes a listener to changes on the collection of watch requests.
    * 
    * @param listener The listener on the collection of watch requests.
    */
   public void removeWatcherListener(WatchRequestListener listener);

   /**
    * Initializes a new plugin trigger.
    *
    * @param marker The marker that the trigger carries, or <code>null</code> for none.
    *
    * @return A plugin trigger.
    */
   public PluginTrigger newPluginTrigger(String marker);

   /**
    * Extracts a unique plugin trigger ID from a trigger.
    *
    * @param trigger A plugin trigger.
    *
    * @return The trigger's unique ID, <code>null</code> otherwise.
    */
   public String extractUniquePluginTriggerId(PluginTrigger trigger);

   /**
    * Retrieve a lost temporal reply that has been stored by this manager.
    *
    * @param uniqueTriggerId The trigger's unique ID, extracted from a trigger
    * previously created and partially replied by this manager.
    *
    * @return <code>null</code> if no reply has been lost, a previously replied trigger properties
    * otherwise.
    */
   public Properties retrieveLostReply(String uniqueTriggerId);

   /**
    * Retrieves any available lost reply for the specified trigger.
    *
    * @param trigger A plugin trigger.
    *
    * @return The lost reply properties, if any.
    */
   public Properties retrieveLostReply(PluginTrigger trigger);

   /**
    * Initializes a new watch request collection for a marker. The collection holds the watch
    * requests whose trigger carries the marker.
    * 
    * @param marker The marker of the collection's triggers.
    * 
    * @return A new watch request collection.
    */
   public WatchRequestCollection newWatchRequestCollection(String marker);

   /**
    * Starts this service.
    */
   public void start();

};
