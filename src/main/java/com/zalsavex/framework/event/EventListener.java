/*
 * Callback contract: receives an event id together with the object and parameter that were
 * signalled with it.
 */
package com.zalsavex.framework.event;

public interface EventListener
{	
	public void onEvent(String eventid, Object object, Object param);
}
