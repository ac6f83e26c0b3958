/*
 * Callback that receives the ServiceHost after its services are registered and initialized.
 */
package com.zalsavex.framework.service;

public interface IServiceResult {
	public void onServiceStart(ServiceHost host);
}
