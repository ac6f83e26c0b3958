package com.selravex.android.widget.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.concurrent.Callable;

/**
 * Runs doInBackground on the tag's thread pool; BackgroundTask$1 posts its end to the main thread.
 * Written without anonymous classes: the name BackgroundTask$1 is taken by that file.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
	static Handler handler = new ResultHandler();

	private String tag;
	private Worker worker = new Worker();
	private BackgroundTask$1 future = new BackgroundTask$1(this, worker);

	public BackgroundTask(String tag) {
		this.tag = tag;
	}

	protected abstract Result doInBackground(Params... params);

	protected void onCancelled() {
	}

	public final void execute(Params... params) {
		worker.params = params;
		ThreadPools.getExecutor(tag).execute(future);
	}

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
}
