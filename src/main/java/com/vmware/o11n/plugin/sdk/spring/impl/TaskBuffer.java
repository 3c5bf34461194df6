package com.vmware.o11n.plugin.sdk.spring.impl;

import java.util.ArrayList;
import java.util.List;

/**
 * Thread safe buffer that contains tasks to run. When first created, the
 * method {@link #queueTaskForLater(Runnable)} queues but doesn't run tasks.
 * The {@link #release()} method runs them exactly once and
 * thereafter causes the {@link #queueTaskForLater(Runnable)} method to run
 * tasks *immediately*, not queue them for later.
 *
 * The semantics of this class are purposely *inflexible* : it is only intended
 * to buffer tasks. Always call release at some point, otherwise the queued
 * tasks never run.
 *
 */
public final class TaskBuffer {
	/**
	 * Both fields are only touched inside synchronized methods.
	 */
	private boolean released = false;

	private List<Runnable> tasks = new ArrayList<Runnable>();

	public synchronized void queueTaskForLater(final Runnable task) {
		if (released) {
			// After release, tasks run on the caller's thread while holding this lock, so tasks
			// from different threads never overlap.
			task.run();
		} else {
			tasks.add(task);
		}
	}

	public synchronized void release() {
		if (released) {
			return;
		}

		// This is set before the loop, so a task that queues another runs it immediately instead
		// of adding to the list being iterated.
		released = true;
		// A task that throws stops the loop. The remaining tasks are not run, and a later
		// release() returns without retrying them.
		for (final Runnable runnable : tasks) {
			runnable.run();
		}
		tasks.clear();
	}
}
