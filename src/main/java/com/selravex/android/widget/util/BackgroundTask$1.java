package com.selravex.android.widget.util;

import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Completion hook for a BackgroundTask's work; posts what 1 with the result, or what 3 with null
 * after cancellation, to the shared handler.
 */
final class BackgroundTask$1 extends FutureTask {
	private BackgroundTask owner;

	BackgroundTask$1(BackgroundTask owner, Callable callable) {
		super(callable);
		this.owner = owner;
	}

	@Override
	protected final void done() {
		Message message;
		Object obj = null;

		try {
			// An interrupt is swallowed and falls through to post a normal result with obj still
			// null.
			obj = get();
		} catch (InterruptedException e) {
		} catch (ExecutionException e) {
			throw new RuntimeException(
					"An error occured while executing doInBackground()",
					e.getCause());
		} catch (CancellationException e) {
			message = BackgroundTask.handler.obtainMessage(3, new BackgroundTask.TaskResult(owner, null));
			message.sendToTarget();
			return;
		} catch (Throwable t) {
			throw new RuntimeException(
					"An error occured while executing doInBackground()", t);
		}
		message = BackgroundTask.handler.obtainMessage(1, new BackgroundTask.TaskResult(owner, obj));
		message.sendToTarget();
	}
}
