/*
 * Schedules fixed-rate callbacks for TimerListeners on one shared thread and keeps each schedule's
 * future under an integer handle so it can be cancelled.
 */
package com.zalsavex.framework.timer;

import com.zalsavex.framework.service.IService;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Periodic timers; a tick is skipped while the listener's previous one is still on task.
 */
public class TimerService implements IService {

	/**
	 * One thread, so the ticks of all timers run one after another.
	 */
	protected ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
	protected Map<Integer, ScheduledFuture<?>> timers = new HashMap<Integer, ScheduledFuture<?>>();
	protected int lastHandle = 0;

	/**
	 * Returns the handle to cancel the timer with; never -1.
	 */
	public synchronized int startTimer(final TimerListener listener, int period) {
		// The first tick comes after one period, then one every period: 500 gives ticks at 500,
		// 1000, 1500 ms.
		ScheduledFuture<?> future = timer.scheduleAtFixedRate(new Runnable() {

			@Override
			public void run() {
				if (listener.isOnTask()) {
					return;
				}
				listener.setOnTask(true);
				// Exceptions are caught because one escaping run would stop every later tick of
				// this timer, and finally clears the flag so the next tick is not skipped.
				try {
					listener.onTimer();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					listener.setOnTask(false);
				}
			}
		}, period, period, TimeUnit.MILLISECONDS);
		// Handles start at 1 and only grow.
		timers.put(++lastHandle, future);
		return lastHandle;
	}

	public synchronized void cancel(int handle) {
		ScheduledFuture<?> future = timers.remove(handle);
		if (future != null) {
			// false lets a tick in progress finish; unknown or already cancelled handles are
			// ignored.
			future.cancel(false);
		}
	}

	@Override
	public void init() {
	}
}
