/*
 * Integer codes that doInBackground switches on to build an HttpGet or HttpPost.
 */
package com.selravex.android.net;

public class HttpRequestType {
	
    public static final int GET = 0;
    public static final int POST = 1;
    
}
