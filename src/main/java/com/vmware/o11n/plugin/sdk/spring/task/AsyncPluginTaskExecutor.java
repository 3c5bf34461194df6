package com.vmware.o11n.plugin.sdk.spring.task;

import ch.dunes.vso.sdk.api.PluginTrigger;

import java.util.Properties;
import java.util.concurrent.Callable;

/**
 * A convenience interface that executes tasks with unknown duration asynchronously.
 *
 * Such a task does not have a proper state in the plugin "database".
 * It does not necessarily involve actions on the server. The returned trigger
 * relates to the task - so a workflow watcher will receive the task result.
 *
 * You don't have to worry about unpaired triggers - if nobody watches for the trigger the trigger is removed from the list.
 */
public interface AsyncPluginTaskExecutor {
	/**
	 * A task may or may not return a value but should handle errors through exceptions.
	 *
	 * @param callable - if the task does not return a value just return null
	 * @return the plugin trigger created by the task
	 */
	PluginTrigger executeAsyncPluginTask(Callable<Properties> callable);
}
