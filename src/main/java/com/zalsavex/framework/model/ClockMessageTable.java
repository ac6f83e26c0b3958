/*
 * Serializable linked list of ClockMessage, used as a message's nested messages.
 */
package com.zalsavex.framework.model;

import java.util.LinkedList;

public class ClockMessageTable extends LinkedList<ClockMessage> {

	private static final long serialVersionUID = -6079500648827882394L;

}
