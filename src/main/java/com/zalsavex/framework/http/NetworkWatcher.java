/*
 * Collects network statistics that HttpService reports: bytes sent and received, and counts of
 * completed, failed and exception tasks. On each tick of the timer that start requests with 60000
 * ms, it adds the period's counters to running totals and publishes them as a JSON info event. It
 * also computes a failure score from this period's counts plus decayed carry-overs, and signals a
 * warning event when that score exceeds 0.7. Every report method and the tick are synchronized on
 * the instance, so reports from pool threads never interleave with a tick.
 */
package com.zalsavex.framework.http;

import com.zalsavex.framework.event.EventService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.timer.TimerListener;
import com.zalsavex.framework.timer.TimerService;
import com.zalsavex.framework.transaction.TransactionServiceHost;
import com.zalsavex.renter.util.JSonSax;

import java.io.StringWriter;

public class NetworkWatcher implements TimerListener
{
	/**
	 * Created lazily by getInstance; because the constructor is public, other instances can exist
	 * apart from this one.
	 */
	protected static NetworkWatcher instance;
	/**
	 * -1 means no timer is running, which lets repeated start and stop calls do nothing.
	 */
	protected int timerStub = -1;
	/**
	 * Running totals since the instance was created; the current* fields below cover only the
	 * period since the last tick.
	 */
	protected long uploadBytes = 0;
	protected long downloadBytes = 0;
	protected long completeTasks = 0;
	protected long failedTasks = 0;
	protected long exceptionTasks = 0;
	protected long currentUploadBytes = 0;
	protected long currentDownloadBytes = 0;
	protected long currentCompleteTasks = 0;
	protected long currentFailedTasks = 0;
	protected long currentExceptionTasks = 0;
	
	/**
	 * Decayed counts from earlier periods, added into the next tick's score.
	 */
	protected long prevCompleteTasksFactor = 0;
	protected long prevFailedTasksFactor = 0;
	protected long prevExceptionTasksFactor = 0;
	
	private boolean isOnTask = false;
	
	public static NetworkWatcher getInstance()
	{
		if(instance == null) {
			instance = new NetworkWatcher();
		}
		
		return instance;
	}
	
	public NetworkWatcher()
	{
	}
	
	public void start()
	{
		if(timerStub == -1) {
			TimerService timerServ = (TimerService)(TransactionServiceHost.getInstance().getService(ServiceManager.TIMER_SERVICE));
			try {
				// If startTimer throws, timerStub stays -1, so start can be called again.
				timerStub = timerServ.startTimer(this, 60000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public void stop()
	{
		if(timerStub != -1) {
			TimerService timerServ = (TimerService)(TransactionServiceHost.getInstance().getService(ServiceManager.TIMER_SERVICE));
			try {
				timerServ.cancel(timerStub);
				// Reset only after cancel returns without throwing.
				timerStub = -1;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	public synchronized void reportUpload(int bytes)
	{
		currentUploadBytes += bytes;
	}
	
	public synchronized void reportDownload(int bytes)
	{
		currentDownloadBytes += bytes;
	}
	
	public synchronized void reportCompleteTask()
	{
		currentCompleteTasks += 1;
	}
	
	public synchronized void reportFailedTask()
	{
		currentFailedTasks += 1;
	}
	
	public synchronized void reportExceptionTask()
	{
		currentExceptionTasks += 1;
	}
	
	@Override
	public synchronized void onTimer() {
		EventService eventServ = (EventService)(TransactionServiceHost.getInstance().getService(EventService.description));
		uploadBytes += currentUploadBytes;
		downloadBytes += currentDownloadBytes;
		completeTasks += currentCompleteTasks;
		failedTasks += currentFailedTasks;
		exceptionTasks += currentExceptionTasks;
		
		// The score is the share of failed plus exception tasks among all tasks, with each count
		// including its carry-over. For example, 2 failed, 1 exception and 7 complete with nothing
		// carried over give 3/10 = 0.3. With no tasks at all, the float division is 0/0, which
		// gives NaN and fails the test against 0.7.
		float score = (float)(currentFailedTasks + prevFailedTasksFactor + (currentExceptionTasks + prevExceptionTasksFactor)) / (currentFailedTasks + prevFailedTasksFactor + (currentExceptionTasks + prevExceptionTasksFactor) + (currentCompleteTasks + prevCompleteTasksFactor));
		float failed_score = (float)(currentFailedTasks + prevFailedTasksFactor) / (currentFailedTasks + prevFailedTasksFactor + (currentExceptionTasks + prevExceptionTasksFactor) + (currentCompleteTasks + prevCompleteTasksFactor));
		float exception_score = (float)(currentExceptionTasks + prevExceptionTasksFactor) / (currentFailedTasks + prevFailedTasksFactor + (currentExceptionTasks + prevExceptionTasksFactor) + (currentCompleteTasks + prevCompleteTasksFactor));
		
		try {
			StringWriter out = new StringWriter();
			JSonSax sax = new JSonSax(out);
			sax.startMap();
			sax.writeString("uploadBytes");
			sax.writeLong(uploadBytes);
			sax.writeString("downloadBytes");
			sax.writeLong(downloadBytes);
			// The info event reports cumulative bytes and completed tasks, but only this period's
			// failed and exception counts.
			sax.writeString("currentFailedTasks");
			sax.writeLong(currentFailedTasks);
			sax.writeString("completeTasks");
			sax.writeLong(completeTasks);
			sax.writeString("currentExceptionTasks");
			sax.writeLong(currentExceptionTasks);
			sax.writeString("score");
			sax.writeDouble(score);
			sax.endMap();
			sax.flush();
			// The JSON text is passed as the event object, with a null param.
			eventServ.signEvent("com.brotherly.framework.event.network.info", out.toString(), null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if(score > 0.7){
			try {
				StringWriter out = new StringWriter();
				JSonSax sax = new JSonSax(out);
				sax.startMap();
				sax.writeString("score");
				sax.writeDouble(score);
				sax.writeString("failed_score");
				sax.writeDouble(failed_score);
				sax.writeString("exception_score");
				sax.writeDouble(exception_score);
				sax.endMap();
				sax.flush();
				eventServ.signEvent("com.brotherly.framework.event.network.warning", out.toString(), null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
			
		// Carry-overs decay at different rates: completed counts keep 60%, failed 30% and
		// exception 50%, truncated to whole numbers. For example, 5 completed with nothing carried
		// gives (0+5)*0.6 = 3 for the next tick, while 1 failed gives (int)0.3 = 0.
		prevCompleteTasksFactor = (int)((prevCompleteTasksFactor + currentCompleteTasks) * 0.6);
		prevFailedTasksFactor = (int)((prevFailedTasksFactor + currentFailedTasks) * 0.3);
		prevExceptionTasksFactor = (int)((prevExceptionTasksFactor + currentExceptionTasks) * 0.5);
		
		// The current counters are cleared only after the totals and carry-overs have absorbed
		// them.
		currentUploadBytes = 0;
		currentDownloadBytes = 0;
		currentCompleteTasks = 0;
		currentFailedTasks = 0;
		currentExceptionTasks = 0;
	}

	/**
	 * Set and read only through the TimerListener methods.
	 */
	@Override
	public boolean isOnTask() {
		return isOnTask;
	}

	@Override
	public void setOnTask(boolean ontask) {
		this.isOnTask = ontask;
	}

}
