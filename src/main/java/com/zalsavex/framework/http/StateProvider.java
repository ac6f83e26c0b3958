/*
 * Supplies a named state as text; HttpService keeps registered providers keyed by their hashCode.
 */
package com.zalsavex.framework.http;

public interface StateProvider 
{
	public String getName();
	public String getState();
}
