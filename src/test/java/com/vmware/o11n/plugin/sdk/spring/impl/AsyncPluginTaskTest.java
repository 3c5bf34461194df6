/*
 * Builds the example context for each test with a one-thread pool and a publisher that records
 * each pushed event by watcher id. Each test makes a trigger through the task executor or the
 * annotated method and watches it. It then drains the pool before asserting, so every push has
 * already happened. Latches decide whether the watch is removed before or while a task runs.
 */
package com.vmware.o11n.plugin.sdk.spring.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ch.dunes.vso.sdk.api.PluginTrigger;
import ch.dunes.vso.sdk.api.PluginWatcher;

import com.vmware.o11n.plugin.sdk.spring.task.AsyncPluginTaskExecutor;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

import example.Example;

/**
 * Asynchronous plug-in tasks and {@code @AsyncScriptingMethod} methods, wired as the example wires them.
 */
class AsyncPluginTaskTest {
	/**
	 * Synchronized because the pool thread writes it; a HashMap keeps a null value, so a push of
	 * null still leaves its key.
	 */
	private final Map<String, Properties> events = Collections.synchronizedMap(new HashMap<String, Properties>());
	private final ExecutorService pool = Executors.newSingleThreadExecutor();
	/**
	 * JUnit builds a new instance for each test, so each test gets its own context and pool.
	 */
	private final GenericApplicationContext context = Example.context("test", events::put, pool);
	private final WatchRequestServiceImpl watchRequestService = context.getBean(WatchRequestServiceImpl.class);
	private final AsyncPluginTaskExecutor executor = context.getBean(AsyncPluginTaskExecutor.class);

	@AfterEach
	void close() {
		context.close();
		// Interrupts any task that a failed test left blocked.
		pool.shutdownNow();
	}

	private String watch(final PluginTrigger trigger) {
		final PluginWatcher watcher = new PluginWatcher(trigger);
		watchRequestService.addWatcher(watcher);
		watchRequestService.start();
		return watcher.getId();
	}

	/**
	 * After this the pool takes no more tasks; the assertion fails if a task is still running
	 * after 10 seconds.
	 */
	private void finish() throws InterruptedException {
		pool.shutdown();
		assertTrue(pool.awaitTermination(10, TimeUnit.SECONDS));
	}

	private static Properties props(final String name, final String value) {
		final Properties props = new Properties();
		props.put(name, value);
		return props;
	}

	@Test
	void taskResultReachesTheWatcherOfItsTrigger() throws Exception {
		final PluginTrigger trigger = executor.executeAsyncPluginTask(() -> props("answer", "42"));
		final String watcherId = watch(trigger);
		finish();
		assertEquals(props("answer", "42"), events.get(watcherId));
	}

	@Test
	void asyncScriptingMethodReturnsATriggerAndPushesItsWrappedResult() throws Exception {
		final Object trigger = context.getBean(Example.Calculator.class).square(7);
		final String watcherId = watch((PluginTrigger) trigger);
		finish();
		// Compared as text, so 49 matches whether it is held as a number or as a string.
		assertEquals(props("result", "49").toString(), events.get(watcherId).toString());
	}

	@Test
	void failingTaskRepliesAnError() throws Exception {
		final String watcherId = watch(executor.executeAsyncPluginTask(() -> {
			throw new IllegalStateException("boom");
		}));
		finish();
		// A thrown exception becomes a reply whose ERROR entry is the exception's toString, class
		// name then message.
		assertEquals(props("ERROR", "java.lang.IllegalStateException: boom"), events.get(watcherId));
	}

	@Test
	void watchCanceledBeforeItsTaskRunsDropsTheTask() throws Exception {
		final CountDownLatch busy = new CountDownLatch(1);
		// Holds the single thread, so the next task waits in the queue while its watch is removed.
		pool.submit(() -> busy.await(10, TimeUnit.SECONDS));
		final AtomicBoolean ran = new AtomicBoolean();
		final String watcherId = watch(executor.executeAsyncPluginTask(() -> {
			ran.set(true);
			return null;
		}));
		watchRequestService.removeWatcher(watcherId);
		busy.countDown();
		finish();
		assertFalse(ran.get());
		assertFalse(events.containsKey(watcherId));
	}

	@Test
	void watchCanceledWhileItsTaskRunsGetsANullReply() throws Exception {
		final CountDownLatch running = new CountDownLatch(1);
		// running shows that the task has started; release keeps it from finishing until the watch
		// is gone.
		final CountDownLatch release = new CountDownLatch(1);
		final String watcherId = watch(executor.executeAsyncPluginTask(() -> {
			running.countDown();
			release.await();
			return props("answer", "42");
		}));
		assertTrue(running.await(10, TimeUnit.SECONDS));
		watchRequestService.removeWatcher(watcherId);
		release.countDown();
		finish();
		assertTrue(events.containsKey(watcherId));
		// The publisher is called with null for a watch that went away while its task ran.
		assertNull(events.get(watcherId));
	}

	@Test
	void mapResultBecomesThePropertiesAndNullStaysNull() {
		final AsyncScriptingMethodExecutionInterceptor interceptor = new AsyncScriptingMethodExecutionInterceptor(executor);
		// A Map result is turned into Properties with the same entries.
		assertEquals(props("a", "1"), interceptor.wrapResponse(Collections.singletonMap("a", "1")));
		assertNull(interceptor.wrapResponse(null));
	}
}
