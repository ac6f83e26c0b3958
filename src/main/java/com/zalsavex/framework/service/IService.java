/*
 * Service contract; ServiceManager calls init() on every registered service when a host starts.
 */
package com.zalsavex.framework.service;

public interface IService {
	public void init();
}
