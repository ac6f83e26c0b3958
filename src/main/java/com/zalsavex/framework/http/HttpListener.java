package com.zalsavex.framework.http;

import java.util.Map;

public interface HttpListener 
{
	/* status
	 * 500: http failed
	 * 504: task rejected
	 */
	public void result(int status, Map<String, String> reponse_headers, byte data[]);
}
