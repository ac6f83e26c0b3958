package com.zalsavex.framework.timer;

/**
 * Called by TimerService every period; isOnTask/setOnTask mark a tick in progress.
 */
public interface TimerListener {
	public void onTimer();

	/**
	 * True while onTimer runs; TimerService then skips that tick rather than overlap it.
	 */
	public boolean isOnTask();

	public void setOnTask(boolean ontask);
}
