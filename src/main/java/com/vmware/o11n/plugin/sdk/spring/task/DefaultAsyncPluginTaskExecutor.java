/*
 * Holds back each submitted task until a platform watcher asks for the trigger it returned, then
 * runs the task on an executor and answers that watcher with the result. executeAsyncPluginTask
 * creates a trigger through a WatchRequestCollection with this class's own marker and parks the
 * callable under the trigger id. When a matching watch request appears, the collection calls
 * watchRequestAdded, which takes the callable out, submits it, and stores the callable and its
 * Future against the request. watchRequestCanceledOrExpired drops a parked callable or cancels a
 * running one. afterPropertiesSet checks that setWatchRequestService and setExecutorService were
 * both called.
 */
package com.vmware.o11n.plugin.sdk.spring.task;

import ch.dunes.vso.sdk.api.PluginTrigger;

import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequest;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestCollection;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestListener;
import com.vmware.o11n.plugin.sdk.spring.watch.WatchRequestService;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;

import org.apache.commons.collections.map.LRUMap;
import org.apache.commons.lang.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.AsyncTaskExecutor;
import org.springframework.core.task.support.TaskExecutorAdapter;
import org.springframework.util.ReflectionUtils;

/**
 * Executes tasks (or commands) asynchronously. If you need more control you may
 * create your proprietary executor. The WatchRequestService is needed for this
 * class. The executorService may also be a spring {@link AsyncTaskExecutor} or
 * a {@link Executor} instance.
 * 
 * This class takes care that the task is started as soon as there is somebody
 * interested in it.
 */
public final class DefaultAsyncPluginTaskExecutor implements AsyncPluginTaskExecutor,
        InitializingBean, WatchRequestListener {

    private abstract class TaggedCallable<T> implements Callable<T> {

        /**
         * Volatile because the canceling thread clears it while the executor thread reads it after
         * the task returns.
         */
        private volatile boolean resultNeeded;

        public TaggedCallable() {
            resultNeeded = true;
        }

        /**
         * @return the resultNeeded
         */
        public boolean isResultNeeded() {
            return resultNeeded;
        }

        /**
         * @param resultNeeded
         *            the resultNeeded to set
         */
        public void setResultNeeded(final boolean resultNeeded) {
            this.resultNeeded = resultNeeded;
        }

    }

    /**
     * Stored per watch request in the collection, so a cancel can reach both the task's flag and
     * its Future.
     */
    private static final class Pair {
        public final TaggedCallable<Properties> callable;
        public final Future<Properties> future;

        private Pair(final TaggedCallable<Properties> callable, final Future<Properties> future) {
            this.callable = callable;
            this.future = future;
        }

    }

    private static final Logger log = LoggerFactory.getLogger(DefaultAsyncPluginTaskExecutor.class);
    private static final String TRIGGER_MARKER_PROP = "_DefaultAsyncTaskExecutor";

    private static final int MAX_WAITING_WATCHERS = 200;

    private AsyncTaskExecutor executorService;

    /**
     * At most 200 tasks wait for a watcher; parking a 201st evicts the least recently used one,
     * and that task never runs.
     */
    private final Map<String, TaggedCallable<Properties>> tasksWaitingToBeWatchedByTriggerId = Collections
            .synchronizedMap(new LRUMap(MAX_WAITING_WATCHERS));

    private WatchRequestCollection watcherCollection;

    @Override
    public PluginTrigger executeAsyncPluginTask(final Callable<Properties> callable) {
        // The trigger is created first because its unique id is the key the task is parked under.
        final PluginTrigger trigger = watcherCollection.newPluginTrigger();

        // put them after being sure that there is an exchange point for the
        // execution
        tasksWaitingToBeWatchedByTriggerId.put(watcherCollection.extractUniquePluginTriggerId(trigger),
                new TaggedCallable<Properties>() {

                    @Override
                    public Properties call() throws Exception {
                        return callable.call();
                    }
                });
        return trigger;
    }

    public void setWatchRequestService(final WatchRequestService watchRequestService) {
        Validate.notNull(watchRequestService);
        watcherCollection = watchRequestService.newWatchRequestCollection(TRIGGER_MARKER_PROP);
        watcherCollection.addWatcherListener(this);
    }

    public void setExecutorService(final Object executorService) {
        Validate.notNull(executorService);
        if (executorService instanceof Executor) {
            // A plain Executor is adapted so that submit and a Future are available.
            this.executorService = new TaskExecutorAdapter((Executor) executorService);
        } else if (executorService instanceof AsyncTaskExecutor) {
            this.executorService = (AsyncTaskExecutor) executorService;
        } else {
            throw new IllegalArgumentException("executorService is of incompatible type: " + executorService.getClass());
        }
    }

    @Override
    public void afterPropertiesSet() {
        Validate.notNull(watcherCollection);
        Validate.notNull(executorService);
    }

    @Override
    public void watchRequestAdded(final WatchRequest watchRequest) {
        final String triggerId = watchRequest.getUniqueTriggerId();
        if (triggerId != null) {
            final TaggedCallable<Properties> callable = tasksWaitingToBeWatchedByTriggerId.remove(triggerId);
            if (callable != null) {
                // This thread holds the permit until the Pair is stored below, and the task's
                // finally block must acquire it before removing that Pair. Without this, a fast
                // task could remove the entry before setObject ran, and the Pair would be left
                // behind after the task ended.
                final Semaphore semaphore = new Semaphore(1);
                try {
                    // if the task is very fast
                    semaphore.acquire();
                } catch (final InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                final Future<Properties> future = executorService.submit(new Callable<Properties>() {

                    @Override
                    public Properties call() throws Exception {
                        try {
                            final Properties res = callable.call();
                            // After a cancel the task still finishes, but the watcher is answered
                            // with null instead of the result.
                            if (callable.isResultNeeded()) {
                                watchRequest.replyWith(res);
                            } else {
                                watchRequest.replyWith(null);
                            }
                        } catch (final Throwable ex) {
                            if (callable.isResultNeeded()) {
                                // A failure is reported as properties with a single ERROR entry
                                // holding the exception text. The exception is then rethrown, so
                                // the Future ends with it too.
                                watchRequest.replyWith(error(ex));
                            } else {
                                watchRequest.replyWith(null);
                            }
                            ReflectionUtils.rethrowException(ex);
                        } finally {
                            semaphore.acquire();
                            watcherCollection.removeObject(watchRequest);
                        }
                        return null;
                    }
                });
                watcherCollection.setObject(watchRequest, new Pair(callable, future));
                semaphore.release();
            } else {
                // Reached when the parked task was evicted from the bounded map or was already
                // taken by an earlier request with the same trigger id.
                log.warn("got request for me but cannot find the code to execute");
            }
        }
    }

    protected Properties error(final Throwable e) {
        final Properties props = new Properties();
        props.put("ERROR", e.toString());
        return props;
    }

    @Override
    public void watchRequestCanceledOrExpired(final WatchRequest watchRequest) {
        // Removes any task still parked under this request's trigger id.
        tasksWaitingToBeWatchedByTriggerId.remove(watchRequest.getUniqueTriggerId());
        final Pair pair = watcherCollection.removeObject(watchRequest);
        if (pair != null) {
            pair.callable.setResultNeeded(false);
            // Cancels without interrupting, so a task that is already running completes and, with
            // its flag cleared, replies null.
            pair.future.cancel(false);
        }
    }

}
