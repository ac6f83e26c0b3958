/*
 * Keeps, per event id, a sparse array of listeners keyed by each listener's hashCode, and delivers
 * signalled events to them on the shared transaction thread pool. registerEventListener creates
 * the array the first time an id is used, and unregisterEventListener drops it once it is emptied.
 * The registers map and each array are guarded by their own monitors. The location hooks run
 * inside the array's lock on each register and on each unregister of a known id, told whether the
 * id is new or has just been removed.
 */
package com.zalsavex.framework.event;

import android.util.SparseArray;

import com.zalsavex.framework.service.IService;
import com.zalsavex.framework.service.ServiceHost;
import com.zalsavex.framework.transaction.TransactionServiceHost;

import java.util.HashMap;
import java.util.Map;

public class EventService implements IService 
{
	/**
	 * Key passed to a service host's getService to obtain this service, as HttpService does.
	 */
	public static final String description = "com.brotherly.framework.event.EVENT"; 
	
	protected ServiceHost host;
	/**
	 * Event id to its listeners, keyed by listener hashCode; lock this map before reading or
	 * changing it.
	 */
	protected Map<String, SparseArray<EventListener>> registers;
	
	public EventService(ServiceHost host)
	{
		this.host = host;
		registers = new HashMap<String, SparseArray<EventListener>>();
	}
	
	/**
	 * Empty hook, called under the listener array's lock on each registration; newEvent is true
	 * only when the id had no array before.
	 */
	public void registerLocationEvent(String eventid, boolean newEvent)
	{
	}

	public void unregisterLocationEvent(String eventid, boolean removeEvent)
	{
	}

	/**
	 * Returns the listener's hashCode as the handle, or 0 for a null listener; two listeners with
	 * equal hashCodes overwrite each other under one event id. Runs exclusive of unregistering, so
	 * the list cannot be dropped from registers before the listener is in it.
	 */
	public synchronized int registerEventListener(String eventid, EventListener listener)
	{
		if(listener == null) return 0;
		
		int hash = listener.hashCode();
		boolean newEvent = false;
		
		SparseArray<EventListener> listeners = null;
		synchronized (registers) {
			listeners = registers.get(eventid);
			if(listeners == null) {
				listeners = new SparseArray<EventListener>();
				registers.put(eventid, listeners);
				newEvent = true;
			}
		}
		
		synchronized(listeners) {
			listeners.put(hash, listener);
			registerLocationEvent(eventid, newEvent);
		}
		
		return hash;
	}
	
	/**
	 * Returns how many listeners the id had when signalled, or 0 for an unknown id. Delivery
	 * happens later on a pool thread, so the caller never waits for onEvent, and a listener added
	 * or removed before the task copies the array changes who gets called but not the returned
	 * number.
	 */
	public int signEvent(final String eventid, final Object object, final Object param)
	{
		final SparseArray<EventListener> listeners;
		synchronized (registers) {
			listeners = registers.get(eventid);
		}
		if(listeners != null) {
			int size;
			synchronized (listeners) {
				size = listeners.size();
			}
			if(size != 0) {
				TransactionServiceHost.getThreadPool().execute(new Runnable() {

					@Override
					public void run() {
						int i;
						// The array is copied under its lock and the listeners are called outside
						// it, so an onEvent that registers or unregisters listeners does not
						// change the array being walked.
						SparseArray<EventListener> listeners_copy = new SparseArray<EventListener>();
						synchronized (listeners) {
							for(i = 0; i< listeners.size(); i++) {
								int key = listeners.keyAt(i);
								EventListener listener = listeners.get(key);
								listeners_copy.put(key, listener);
							}
						}
						
						for(i = 0; i< listeners_copy.size(); i++) {
							int key = listeners_copy.keyAt(i);
							EventListener listener = listeners_copy.get(key);
							// An exception thrown by one onEvent ends this loop, and the remaining
							// listeners in the copy are not called.
							listener.onEvent(eventid, object, param);
						}						
					}
					
				});
			}
			return size;
		}
		
		return 0;
	}
	
	/**
	 * Removing a hash that is not present changes nothing. Once the array is empty the id leaves
	 * registers, so the next registration of that id counts as new again.
	 */
	public synchronized void unregisterEventListener(String eventid, int hash)
	{
		SparseArray<EventListener> listeners = registers.get(eventid);
		
		synchronized(registers) {
			listeners = registers.get(eventid);
		}
				
		if(listeners != null) {
			boolean removeEvent = false;
			
			synchronized(listeners) {
				listeners.remove(hash);
				if(listeners.size() == 0) {
					synchronized (registers) {
						registers.remove(eventid);
						removeEvent = true;
					}
				}
				
				unregisterLocationEvent(eventid, removeEvent);
			}
		}
	}

	@Override
	public void init() {
	}
}
