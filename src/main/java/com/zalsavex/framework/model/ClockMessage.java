/*
 * Serializable message record holding an id, text, time and sender, a type code from the TYPE_
 * constants, and a list of nested messages.
 */
package com.zalsavex.framework.model;

import java.io.Serializable;

public class ClockMessage implements Serializable{
	
	private static final long serialVersionUID = -1650628730169677708L;

	public static final int TYPE_BASE = 0;
	public static final int TYPE_REMIND_REQUEST = 1;
	public static final int TYPE_REMIND_RESPONSE = 2;
	public static final int TYPE_REMIND = 3;
	
	public String id;
	public String baseMessage;
	public long time;
	public String sender;
	public long senderid;

	public final ClockMessageTable messages = new ClockMessageTable();
	/**
	 * Starts as TYPE_BASE and has no setter here, so only subclasses or classes in this package
	 * can change it.
	 */
	protected int type = TYPE_BASE;

	public ClockMessage(){
	}

	public int getType(){
		return this.type;
	}
}
