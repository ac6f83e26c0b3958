/*
 * Sends HTTP GET and POST requests through an HttpService and packs the outcome into a
 * NetResponse. Each call parses the header string as JSON and passes a new NetHttpListener to
 * request. If no service was passed to the constructor, it is looked up from ServiceManager on
 * first use. The response fields are copied from the listener as soon as request returns, so they
 * hold data only if result has been called by then; otherwise code is 0 and the body and headers
 * are null.
 */
package com.zalsavex.framework.net;

import com.zalsavex.framework.http.HttpListener;
import com.zalsavex.framework.http.HttpService;
import com.zalsavex.framework.service.ServiceManager;

import java.util.Map;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class NetHandler {

	public static final String TAG = "NetHandler";

	public static final int SOCKET_TIMEOUT = 30000;
	public static final int CONNECT_TIMEOUT = 30000;
	
	protected HttpService httpServ = null;	
	
	public NetHandler(HttpService httpServ) {
		this.httpServ = httpServ;
	}
	
	public NetResponse doHttpGet(String url, String str_headers){
		NetResponse response = new NetResponse();
		JSONObject header = null;
		NetHttpListener httpListenter = new NetHttpListener();
		try {
			JSONParser parser = new JSONParser();
			// If the string is not valid JSON or is not a JSON object, the exception is swallowed
			// and the request goes out with null headers.
			header = (JSONObject) parser.parse(str_headers);
		} catch (Exception e) {
		}
		try {
			if(httpServ==null){
				httpServ = (HttpService) ServiceManager.getInstance().getService(HttpService.description);
			}
			// Any failure is only printed, so the caller still gets a NetResponse, built from
			// whatever the listener holds.
			httpServ.request(url, "get", header, null, httpListenter, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		response.code = httpListenter.code;
		response.headers = httpListenter.headers;
		response.resultBytes = httpListenter.body;
		response.result = httpListenter.getContent();
		
		return response;
	}
	
	public NetResponse doHttpPost(String url, String str_headers, String request){
		NetResponse response = new NetResponse();
		JSONObject headers = null;
		NetHttpListener httpListenter = new NetHttpListener();
		try {
			JSONParser parser = new JSONParser();
			headers = (JSONObject) parser.parse(str_headers);					
		} catch (Exception e) {
		}
		try {
			if(httpServ==null){
				httpServ = (HttpService) ServiceManager.getInstance().getService(HttpService.description);
			}
			// If request is null, getBytes throws, and that exception is caught below, so no
			// request is sent.
			httpServ.request(url, "post", headers, request.getBytes("utf-8"), httpListenter, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		response.code = httpListenter.code;
		response.headers = httpListenter.headers;
		response.resultBytes = httpListenter.body;
		response.result = httpListenter.getContent();
		
		return response;
	}
	
		
	static public class NetHttpListener implements HttpListener{
		
		public int code;
		public Map<String,String> headers;
		public byte[] body;
		
		/**
		 * Decodes the body as UTF-8, and returns null when there is no body or decoding fails.
		 */
		public String getContent(){
			if(body != null){
				try{
					return new String(body, "utf-8");
				}catch(Exception ex){
				}
			}
			
			return null;
		}
		
		@Override
		public void result(int code, Map<String, String> headers, byte[] buffer) {
			this.code = code;
			this.headers = headers;
			this.body = buffer;
		}
		
	}
}
