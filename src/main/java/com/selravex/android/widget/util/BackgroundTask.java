/*
 * Runs a subclass's doInBackground on the executor that ThreadPools returns for the task's tag,
 * wrapped in a FutureTask whose done hook reports the outcome to one shared main-thread Handler.
 * Worker carries the params from execute to the pool thread. TaskFuture turns the future's end
 * into a message. ResultHandler calls the task's onCancelled on the main thread when that end was
 * a cancellation.
 */
package com.selravex.android.widget.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs doInBackground on the tag's thread pool; TaskFuture posts its end to the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	/**
	 * Shared by every task and bound to the main looper, so onCancelled always runs on the main
	 * thread.
	 */
	static Handler handler = new ResultHandler();

	private String tag;
	private Worker worker = new Worker();
	private TaskFuture future = new TaskFuture(this, worker);

	public BackgroundTask(String tag) {
		this.tag = tag;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onCancelled() {
	}

	/**
	 * The params are stored before the future is submitted, so the pool thread sees them. A
	 * FutureTask runs at most once, so a second execute on the same task does not call
	 * doInBackground again.
	 */
	public final void execute(Params... params) {
		worker.params = params;
		ThreadPools.getExecutor(tag).execute(future);
	}

	/**
	 * Goes straight to the FutureTask; once it has completed the call returns false and nothing is
	 * posted.
	 */
	public final boolean cancel(boolean mayInterruptIfRunning) {
		return future.cancel(mayInterruptIfRunning);
	}

	private class Worker implements Callable<Result> {
		Params[] params;

		public Result call() {
			return doInBackground(params);
		}
	}

	static class TaskResult {
		BackgroundTask task;
		Object result;

		TaskResult(BackgroundTask task, Object result) {
			this.task = task;
			this.result = result;
		}
	}

	private static class ResultHandler extends Handler {
		ResultHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3) {
				((TaskResult) msg.obj).task.onCancelled();
			}
		}
	}

	private static final class TaskFuture extends FutureTask {
		private BackgroundTask owner;

		TaskFuture(BackgroundTask owner, Callable callable) {
			super(callable);
			this.owner = owner;
		}

		/**
		 * Runs on the thread that finished or cancelled the future. An exception thrown by
		 * doInBackground is rethrown here as a RuntimeException on that thread. Cancellation posts
		 * code 3 with a null result, and a normal end posts code 1 with the result.
		 */
		@Override
		protected final void done() {
			Message message;
			Object obj = null;

			try {
				obj = get();
			} catch (InterruptedException e) {
			} catch (ExecutionException e) {
				throw new RuntimeException(
						"An error occured while executing doInBackground()",
						e.getCause());
			} catch (CancellationException e) {
				message = handler.obtainMessage(3, new TaskResult(owner, null));
				message.sendToTarget();
				return;
			} catch (Throwable t) {
				throw new RuntimeException(
						"An error occured while executing doInBackground()", t);
			}
			message = handler.obtainMessage(1, new TaskResult(owner, obj));
			message.sendToTarget();
		}
	}
}
