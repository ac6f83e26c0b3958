/*
 * Reference-counts one listener's subscriptions to event ids on an EventService. The first
 * attachEvent for an id registers this object with the service and stores the handle it returns;
 * later attaches only raise a count. detachEvent lowers the count and unregisters once it falls
 * back to zero. setService must be called before the first attach, because registration goes
 * through that field.
 */
package com.zalsavex.framework.event;

import java.util.HashMap;
import java.util.Map;

public abstract class EventListenerHelper implements EventListener
{
	/**
	 * One entry per attached event id, holding the handle returned by the service and how many
	 * attaches are still outstanding.
	 */
	protected static class EventStub
	{
		public String eventid;
		public int stub;
		public int count;
		
		public static EventStub create(String eventid, int stub)
		{
			EventStub es = new EventStub();
			es.eventid = eventid;
			es.stub = stub;
			es.count = 1;
			
			return es;
		}
	}
	
	protected Map<String, EventStub> stubs;
	private EventService service;
	
	public EventService getService()
	{
		return service;
	}
	
	public EventListenerHelper()
	{
		stubs = new HashMap<String, EventStub>();
	}
	
	public void setService(EventService service)
	{
		this.service = service;
	}
	
	/**
	 * Two attaches of one id return the same handle and need two detaches before the service is
	 * told to unregister.
	 */
	public synchronized int attachEvent(String eventid)
	{
		EventStub stub;
		stub = stubs.get(eventid);
		if(stub != null) {
			// 已经被加载
			stub.count++;
		} else {
			// 没有被加载
			try {
				int handle;
				handle = service.registerEventListener(eventid, this);
				stub = EventStub.create(eventid, handle);
				stubs.put(eventid, stub);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return stub.stub;
	}
	
	public synchronized void detachEvent(String eventid)
	{
		EventStub stub;
		stub = stubs.get(eventid);
		if(stub != null) {
			stub.count--;
			// Only the detach that brings the count to zero unregisters, and the entry is removed
			// from the map only after the service call returns without throwing.
			if(stub.count == 0) {
				// 引用为0
				try {
					service.unregisterEventListener(stub.eventid, stub.stub);
					stubs.remove(eventid);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
}
