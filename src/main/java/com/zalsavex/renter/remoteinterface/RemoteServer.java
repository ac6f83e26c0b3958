/*
 * Wraps the app's HTTP calls to a remote renting back end: each public method builds a URL with
 * URIBuilder, sends it through the shared HttpService and turns the JSON reply into a
 * JsonResponse. Every request uses a fresh RemoteServerHttpListener, whose code, headers and body
 * are read right after request returns. If no body has arrived by then, null is returned. The
 * status code of the most recent call is kept in the instance field code, so one instance serves
 * one call at a time. The search methods switch paths and field names on RenterUtil.isBeiJing().
 */
package com.zalsavex.renter.remoteinterface;

import com.zalsavex.framework.http.HttpListener;
import com.zalsavex.framework.http.HttpService;
import com.zalsavex.framework.service.ServiceManager;
import com.zalsavex.framework.util.URIBuilder;
import com.zalsavex.renter.util.RenterUtil;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.security.Key;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RemoteServer {
	/**
	 * Collects one HTTP reply; fields stay null or 0 until result is called, which callers treat
	 * as no reply.
	 */
	public static class RemoteServerHttpListener implements HttpListener{
		public byte[] body;
		public int code;
		public Map<String,String>headers;
		/**
		 * Decodes body as UTF-8; returns null when there is no body or decoding throws.
		 */
		public String getContent(){
			String s=null;
			if(body!=null)
				try{
					s=new String(body,"utf-8");
				}catch(Exception e){
					;
				}
			return s;
		}
		/**
		 * Overwrites all three fields, so a listener reused for a second request keeps only the
		 * latest reply.
		 */
		@Override
		public void result(int code, Map<String, String> headers, byte[] body) {
			this.code=code;
			this.headers=headers;
			this.body=body;
		}
	}
	/**
	 * Parsed reply: responseHeader and response hold the raw text of those JSON members, ecode and
	 * einfo the error members, headers the HTTP response headers (later passed back as cookies by
	 * the follow methods).
	 */
	public static class JsonResponse{
		public Map<String,String> headers;
		public String responseHeader;
		public String ecode;
		public String einfo;
		public String response;
		public String toString(){
			return "responseHeader:"+responseHeader+" response:"+response;
		}

	}
	/**
	 * Status code of the last request made through this instance; it stays 0 when the request
	 * throws before any reply.
	 */
	public int code;
	/**
	 * Looked up once per instance from the ServiceManager registry by its service key; every
	 * request method goes through it.
	 */
	private HttpService httpService=(HttpService)ServiceManager.getInstance().getService("com.brotherly.framework.http.HTTP");
	/**
	 * Decrypts RSA data in 256-byte chunks, the ciphertext size for a 2048-bit key, and joins the
	 * plaintexts as UTF-8; returns null on any failure.
	 */
	protected static String decrypt(PublicKey key,byte[] cryptograph){
		String content=null;
		try{
			Cipher cipher=Cipher.getInstance("RSA/ECB/PKCS1Padding");
			byte[]plaintext=doCipher(Cipher.DECRYPT_MODE,key,cryptograph,cipher,256);
			content=new String(plaintext,"utf-8");
		}catch(Exception e){
			e.printStackTrace();
		}
		return content;
	}
	/**
	 * SHA-256 of the whole input; returns null if the digest cannot be made.
	 */
	public static byte[]digest(byte[]plaintext){
		byte[]data=null;
		try{
			MessageDigest digest=MessageDigest.getInstance("SHA-256");
			digest.update(plaintext);
			data=digest.digest();
		}catch(Exception e){
			e.printStackTrace();
		}
		return data;
	}
	/**
	 * Splits the input into blockSize chunks and runs each through doFinal separately,
	 * concatenating the outputs; throws to the caller on any cipher error.
	 */
	protected static byte[]doCipher(int opmode,Key key,byte[]plaintext,Cipher cipher,int blockSize)throws Exception{
		ByteArrayOutputStream stream=new ByteArrayOutputStream();
		cipher.init(opmode,key);
		// Ceiling division: 600 bytes with blockSize 256 gives 2 + 1 = 3 chunks; empty input gives
		// 0 chunks and an empty result.
		int count=plaintext.length/blockSize+(plaintext.length%blockSize==0?0:1);
		for(int index=0;index!=count;++index){
			int begin=index*blockSize;
			// Clamps the last chunk, so with 600 bytes the third chunk runs from 512 to 600, that
			// is 88 bytes.
			int end=index*blockSize+blockSize>plaintext.length?plaintext.length:index*blockSize+blockSize;
			byte[] data = new byte[end-begin];
			System.arraycopy(plaintext, begin,data, 0, data.length);
			byte[]output;
			output=cipher.doFinal(data);
			stream.write(output);
			// Re-initialises the cipher after each chunk so that every chunk starts from fresh
			// cipher state.
			cipher.init(opmode,key);
		}
		return stream.toByteArray();
	}
	protected static byte[] encrypt(PublicKey key,String content){
		byte[]cryptograph = null;
		try{
			byte[]plaintext=content.getBytes("utf-8");
			cryptograph=plaintext;
		}catch(Exception e){
			e.printStackTrace();
		}
		return cryptograph;
	}
	
	/**
	 * Reads the reply as one JSON object; any failure (no body, invalid JSON, a top-level value
	 * that is not an object) makes the whole result null rather than partial.
	 */
	protected  JsonResponse parseResponse(PublicKey key,RemoteServerHttpListener listener){
		JsonResponse sessionInfo=new JsonResponse();
		try{
			String content=new String(listener.body,"utf-8");
			JSONTokener jsonParser=new JSONTokener(content);
			// The cast throws when the top-level value is an array or scalar, which ends in the
			// catch below.
			JSONObject body=(JSONObject) jsonParser.nextValue();
			if(!body.isNull("responseHeader")){
				String responseHeader=body.getString("responseHeader");
				sessionInfo.responseHeader=responseHeader;
			}
			// A "response" member wins; without it, a reply with a "docs" member is kept whole as
			// raw text in response.
			if(!body.isNull("response")){
				String response=body.getString("response");
				sessionInfo.response=response;
			}else if(!body.isNull("docs")){
				sessionInfo.response=content;
			}
			if(!body.isNull("ecode")){
				String ecode=body.getString("ecode");
				sessionInfo.ecode=ecode;
			}
			if(!body.isNull("errorinfo")){
				String errorinfo=body.getString("errorinfo");
				sessionInfo.einfo=errorinfo;
			}
			// Headers are copied last, so they are present only when parsing got this far.
			sessionInfo.headers=listener.headers;
		}catch(Exception e){
			sessionInfo=null;
		}
		return sessionInfo;
	}
	
	/**
	 * Sends the mobile number and device id in the URL and the password in a form POST body;
	 * returns null when no body came back.
	 */
	public JsonResponse login(String url,String phoneNum,String password){
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			URIBuilder builder=new URIBuilder(url);
			builder.getPath().putParameter("mobile", phoneNum);
			setDeviceId(builder);
			postForm(builder, listener, "password", password);
		}catch(Exception e){
			e.printStackTrace();
		}
		// Read unconditionally, so a failed request records 0 and then returns null.
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	
	/**
	 * Plain GET with the mobile number and device id in the query.
	 */
	public JsonResponse registerCode(String url, String phoneNum){
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			URIBuilder builder=new URIBuilder(url);
			builder.getPath().putParameter("mobile", phoneNum);
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
		
	}
	
	/**
	 * Same request shape as login: mobile in the URL, password in the POST body.
	 */
	public JsonResponse register(String url, String phoneNum, String password){
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			URIBuilder builder=new URIBuilder(url);
			builder.getPath().putParameter("mobile", phoneNum);
			setDeviceId(builder);
			postForm(builder, listener, "password", password);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	
	/**
	 * Same GET shape as registerCode, sent to the URL the caller supplies.
	 */
	public JsonResponse forgetCode(String url, String phoneNum){
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			URIBuilder builder=new URIBuilder(url);
			builder.getPath().putParameter("mobile", phoneNum);
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
		
	}
	
	/**
	 * Mobile goes in the query; the code and new password go in the POST body.
	 */
	public JsonResponse forget(String url, String phoneNum, String identifyingCode,String newpass){
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			URIBuilder builder=new URIBuilder(url);
			builder.getPath().putParameter("mobile", phoneNum);
			setDeviceId(builder);
			postForm(builder, listener, "code", identifyingCode, "newpass", newpass);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Sort choices compared against the order argument of the search methods; any value not
	 * listed, including ORDERBY, sorts by createTime descending.
	 */
	public static int ORDERBY=0;
	public static int ORDERBY_PRICE_DESC=1;
	public static int ORDERBY_PRICE_ASC=2;
	public static int ORDERBY_AREA_DESC=3;
	public static int ORDERBY_AREA_ASC=4;
	public static int ORDERBY_ONLINETIME=5;
	
	//行政区查询
	public JsonResponse areaSearch(String url,String cityId,String bdId,String bbdId,String[]rentPrice,String[]roomNum,String hdName,String key,String start,String rows,int order,String latitude,String longitude){
		// Builds a filtered listing query. "-1" in any id, range start or longitude, and 不限 in
		// hdName, turns that filter off; the field names and path depend on isBeiJing.
		boolean isBeiJing=RenterUtil.getInstance().isBeiJing();
		URIBuilder builder=new URIBuilder(url);
		if(isBeiJing)
			builder.getPath().pushPath("EraHouseRent/select/");
		else
			builder.getPath().pushPath("houseRent/select/");
		// Adds the free key before the field filters.
		builder.getPath().putHLQuery(key);
		
		builder.getPath().putHLQuery("cityId", cityId);
		if(!"-1".equals(bdId))
			builder.getPath().putHLQuery("bdId", bdId);
		if(!"-1".equals(bbdId))
			builder.getPath().putHLQuery("bbdId", bbdId);
		// Only roomNum[0] decides whether a room filter applies; in the isBeiJing case "-1" as
		// roomNum[1] leaves the upper end open with *, otherwise bedroomNums must equal
		// roomNum[0].
		if(!"-1".equals(roomNum[0])){
			if(isBeiJing){
				if(!"-1".equals(roomNum[1]))
					builder.getPath().putHLQuery("roomNum", "["+roomNum[0]+"+TO+"+roomNum[1]+"]");
				else
					builder.getPath().putHLQuery("roomNum", "["+roomNum[0]+"+TO+*]");
			}else
				builder.getPath().putHLQuery("bedroomNums", roomNum[0]);
		}
		
		if(!"不限".equals(hdName)){
			if(isBeiJing)
				builder.getPath().putHLQuery("hdName", hdName);
			else
				builder.getPath().putHLQuery("houseDecorationType", hdName);
		}
		//一个范围
		if(!"-1".equals(longitude)){
			try{
				// Both values are parsed before anything is added, so a bad latitude drops the
				// longitude filter too; latitude alone is never checked for "-1".
				double d_longitude=Double.parseDouble(longitude);
				double d_latitude=Double.parseDouble(latitude);
				// Window of ±0.01 degrees on each axis: longitude 116.4 gives about
				// [116.39+TO+116.41], printed with full double precision.
				builder.getPath().putHLQuery("longitude", "["+(d_longitude-0.01)+"+TO+"+(d_longitude+0.01)+"]");
				builder.getPath().putHLQuery("latitude", "["+(d_latitude-0.01)+"+TO+"+(d_latitude+0.01)+"]");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		// Only the lower price is checked; rentPrice[1] goes into the range as given.
		if(!"-1".equals(rentPrice[0]))
			builder.getPath().putHLQuery("rentPrice", "["+rentPrice[0]+"+TO+"+rentPrice[1]+"]");
		if(RenterUtil.getInstance().isBeiJing())
			builder.getPath().putHLQuery("status", "105000000001").putHLQuery("ifShow", "1");
		// start and rows page the results; facet and highlight are always turned off.
		builder.getPath().putParameter("start", start).putParameter("rows", rows).putParameter("facet", "false").putParameter("highlight", "false");
		// The space in each sort value is already written as %20.
		if(order==ORDERBY_PRICE_DESC)
			builder.getPath().putParameter("sort", "rentPrice%20desc");
		else if(order==ORDERBY_PRICE_ASC)
			builder.getPath().putParameter("sort","rentPrice%20asc");
		else if(order==ORDERBY_AREA_DESC)
			builder.getPath().putParameter("sort","buildingArea%20desc");
		else if(order==ORDERBY_AREA_ASC)
			builder.getPath().putParameter("sort", "buildingArea%20asc");
		else if(order==ORDERBY_ONLINETIME)
			builder.getPath().putParameter("sort", "createTime%20desc");
		else
			builder.getPath().putParameter("sort", "createTime%20desc");
		
		// Only the send sits in the try; URL building above runs outside it, so a null array
		// argument or a missing array element throws out of the method.
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	
	//地铁查询	
	public JsonResponse subwaySearch(String url,String cityId,String bslId,String bssId,String[]rentPrice,String[]roomNum,String hdName,String[]distance,String start,String rows,int order,String latitude,String longitude){
		// Same pattern as areaSearch, but it filters on line and station ids and on distance
		// instead of area ids and the free key.
		URIBuilder builder=new URIBuilder(url);
		if(RenterUtil.getInstance().isBeiJing())
			builder.getPath().pushPath("EraHouseRent/select/");
		else
			builder.getPath().pushPath("houseRent/select/");
		boolean isBeiJing=RenterUtil.getInstance().isBeiJing();
		builder.getPath().putHLQuery("cityId", cityId);
		if(!"-1".equals(bslId))
			builder.getPath().putHLQuery("bslId", bslId);
		if(!"-1".equals(bssId))
			builder.getPath().putHLQuery("bssId", bssId);
		if(!"-1".equals(roomNum[0])){
			if(isBeiJing){
				if(!"-1".equals(roomNum[1]))
					builder.getPath().putHLQuery("roomNum", "["+roomNum[0]+"+TO+"+roomNum[1]+"]");
				else
					builder.getPath().putHLQuery("roomNum", "["+roomNum[0]+"+TO+*]");
			}else
				builder.getPath().putHLQuery("bedroomNums", roomNum[0]);
		}
		
		//一个范围
		if(!"-1".equals(longitude)){
			try{
				double d_longitude=Double.parseDouble(longitude);
				double d_latitude=Double.parseDouble(latitude);
				builder.getPath().putHLQuery("longitude", "["+(d_longitude-0.01)+"+TO+"+(d_longitude+0.01)+"]");
				builder.getPath().putHLQuery("latitude", "["+(d_latitude-0.01)+"+TO+"+(d_latitude+0.01)+"]");
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		// Distance range from distance[0]; "-1" as the upper value leaves it open with *.
		if(!"-1".equals(distance[0])){
			if(!"-1".equals(distance[1]))
				builder.getPath().putHLQuery("lineDistance", "["+distance[0]+"+TO+"+distance[1]+"]");
			else
				builder.getPath().putHLQuery("lineDistance", "["+distance[0]+"+TO+*]");
		}
		if(!"不限".equals(hdName))
			if(isBeiJing){
				builder.getPath().putHLQuery("hdName", hdName);
			}else{
				builder.getPath().putHLQuery("houseDecorationType", hdName);
			}
		if(!"-1".equals(rentPrice[0]))
			builder.getPath().putHLQuery("rentPrice", "["+rentPrice[0]+"+TO+"+rentPrice[1]+"]");
		if(isBeiJing)
			builder.getPath().putHLQuery("status", "105000000001").putHLQuery("ifShow", "1");
		builder.getPath().putParameter("start", start).putParameter("rows", rows).putParameter("facet", "false").putParameter("highlight", "false");
		if(order==ORDERBY_PRICE_DESC)
			builder.getPath().putParameter("sort", "rentPrice%20desc");
		else if(order==ORDERBY_PRICE_ASC)
			builder.getPath().putParameter("sort","rentPrice%20asc");
		else if(order==ORDERBY_AREA_DESC)
			builder.getPath().putParameter("sort","buildingArea%20desc");
		else if(order==ORDERBY_AREA_ASC)
			builder.getPath().putParameter("sort", "buildingArea%20asc");
		else if(order==ORDERBY_ONLINETIME)
			builder.getPath().putParameter("sort", "createTime%20desc");
		else
			builder.getPath().putParameter("sort", "createTime%20desc");
		// Errors in the URL building above are not caught here, only errors in the send.
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
		
	}
	
	//地图模式查询
	public JsonResponse mapSearch(String url, String cityName, String mapRate, String filterQuery, String coordinateLB, String coordinateRT){
		// Map query: filterQuery is a JSON object whose roomType, decType and moneyRands become
		// field:value clauses joined by +AND+, sent as a single filterQuery parameter.
		URIBuilder builder=new URIBuilder(url);
		// With null filterQuery the request carries only the map parameters.
		if(filterQuery!=null)
			try{
				boolean useEra=RenterUtil.getInstance().isBeiJing();
				StringBuffer strBuffer=new StringBuffer();
				JSONObject query=new JSONObject(filterQuery);
				// roomType "0" means no room filter; otherwise, for example, roomType "2" with
				// isBeiJing adds roomNum:2.
				if(!"0".equals(query.getString("roomType"))){
					if(useEra)
						strBuffer.append("roomNum:"+query.getString("roomType"));
					else
						strBuffer.append("bedroomNums:"+query.getString("roomType"));
				}
				if(!"不限".equals(query.getString("decType"))){
					
					// A join is needed only if an earlier clause was written, found by searching
					// the buffer for field names; roomType 2 plus price gives
					// roomNum:2+AND+rentPrice:<moneyRands>.
					if(strBuffer.indexOf("roomNum")!=-1||strBuffer.indexOf("bedroomNums")!=-1)
						strBuffer.append("+AND+");
					if(useEra)
						strBuffer.append("hdName:"+query.getString("decType"));
					else
						strBuffer.append("houseDecorationType:"+query.getString("decType"));
				}
				
				
				if(!query.isNull("moneyRands")){
					if(strBuffer.indexOf("bedroomNums")!=-1||strBuffer.indexOf("roomNum")!=-1||strBuffer.indexOf("hdName")!=-1||strBuffer.indexOf("houseDecorationType")!=-1)
						strBuffer.append("+AND+");
					strBuffer.append("rentPrice:"+query.getString("moneyRands"));
				}
				// Reached only when all three members parse; a JSONException, for example a
				// missing roomType, drops the whole filterQuery while the request still goes out.
				builder.getPath().putParameter("filterQuery", strBuffer.toString());
			}catch(JSONException e){
				e.printStackTrace();
			}
		// Map results are capped at 300 rows.
		builder.getPath().putParameter("cityName", cityName).putParameter("mapRate", mapRate).putParameter("coordinateLB", coordinateLB).putParameter("coordinateRT",coordinateRT).putParameter("rows", "300");
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	
	//小区查询
	public JsonResponse communitySearch(String url, String cityId, String communityCode, String filterQuery, String start, String rows, int order){
		// Listings in one community. Unlike the other searches, any exception, including bad
		// filter JSON or a failed send, yields null.
		URIBuilder builder=new URIBuilder(url);
		boolean isBeiJing=RenterUtil.getInstance().isBeiJing();
		if(isBeiJing)
			builder.getPath().pushPath("EraHouseRent/select/");
		else
			builder.getPath().pushPath("houseRent/select/");
		builder.getPath().putHLQuery("cityId", cityId);
		// isBeiJing filters on communityCode plus fixed status and ifShow values; otherwise
		// communityCode is sent as communityId.
		if(isBeiJing)
			builder.getPath().putHLQuery("communityCode", communityCode).putHLQuery("status", "105000000001").putHLQuery("ifShow", "1");
		else
			builder.getPath().putHLQuery("communityId", communityCode);
		JsonResponse response;
		try{
			// A null or empty filterQuery skips all optional filters.
			if(filterQuery!=null&&filterQuery.length()!=0){
				JSONObject objQuery=new JSONObject(filterQuery);
				if(!objQuery.isNull("moneyRands"))
					builder.getPath().putHLQuery("rentPrice", objQuery.getString("moneyRands"));
				// For isBeiJing, roomType "3" becomes the exact range [3+TO+3]; "-1" would open it
				// as [-1+TO+*].
				if(!"0".equals(objQuery.getString("roomType"))){
					String roomNum=objQuery.getString("roomType");
					if(isBeiJing)
						if(!"-1".equals(roomNum))
							builder.getPath().putHLQuery("roomNum", "["+roomNum+"+TO+"+roomNum+"]");
						else
							builder.getPath().putHLQuery("roomNum", "["+roomNum+"+TO+*]");
					else
						builder.getPath().putHLQuery("bedroomNums",roomNum );
				}
				if(!"不限".equals(objQuery.getString("decType")))
					if(isBeiJing)
						builder.getPath().putHLQuery("hdName", objQuery.getString("decType"));
					else
						builder.getPath().putHLQuery("houseDecorationType", objQuery.getString("decType"));
			}
			
			builder.getPath().putParameter("start", start).putParameter("rows", rows).putParameter("facet", "false").putParameter("highlight", "false");
			
			if(order==ORDERBY_PRICE_DESC)
				builder.getPath().putParameter("sort", "rentPrice%20desc");
			else if(order==ORDERBY_PRICE_ASC)
				builder.getPath().putParameter("sort","rentPrice%20asc");
			else if(order==ORDERBY_AREA_DESC)
				builder.getPath().putParameter("sort","buildingArea%20desc");
			else if(order==ORDERBY_AREA_ASC)
				builder.getPath().putParameter("sort", "buildingArea%20asc");
			else if(order==ORDERBY_ONLINETIME)
				builder.getPath().putParameter("sort", "createTime%20desc");
			else
				builder.getPath().putParameter("sort", "createTime%20desc");
			
			RemoteServerHttpListener listener=new RemoteServerHttpListener();
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
			
			this.code=listener.code;
			response= listener.body==null?null:parseResponse(null,listener);
		}catch(Exception e){
			e.printStackTrace();
			response=null;
		}
		
		return response;
	}
	
	//附近查询, 按经纬度范围
	public JsonResponse withOneHL(String url, double latitude,double longitude, String key) {
		// Nearby query within ±0.02 degrees of the given point, with key added as a free query;
		// latitude 0 means no position, and then both coordinate filters are skipped.
		URIBuilder builder=new URIBuilder(url);
		if(RenterUtil.getInstance().isBeiJing()){
			builder.getPath().pushPath("EraStore");
			if(latitude!=0)
				builder.getPath().putHLQuery("latitude", "["+(latitude-0.02)+"+TO+"+(latitude+0.02)+"]")
				.putHLQuery("longitude", "["+(longitude-0.02)+"+TO+"+(longitude+0.02)+"]");
			// The isBeiJing path asks for 20 rows with facet and highlight off; the other path
			// asks for 1000 rows.
			builder.getPath().putParameter("start", "0").putParameter("rows", "20").putParameter(
					"facet", "false").putParameter("highlight", "false");
		}else{
			builder.getPath().pushPath("store");
			if(latitude!=0)
				builder.getPath().putHLQuery("latitude", "["+(latitude-0.02)+"+TO+"+(latitude+0.02)+"]")
				.putHLQuery("longitude", "["+(longitude-0.02)+"+TO+"+(longitude+0.02)+"]");
			builder.getPath().putParameter("start", "0").putParameter("rows", "1000");
		}
		// "select" is pushed after the store path segment, so the path reads store segment then
		// select.
		builder.getPath().pushPath("select");
		builder.getPath().putHLQuery(key);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Sends key as the q parameter with the device id.
	 */
	public JsonResponse searchKey(String url, String key) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("q", key);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
		
	}
	/**
	 * Looks up a community's records by community_code with a fixed sellOrRent value.
	 */
	public JsonResponse residentialTransactions(String url, String communityCode) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("community_code", communityCode).putParameter("sellOrRent", "103100000002");
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * First 10 results matching the given id.
	 */
	public JsonResponse middleman(String url, String middlemanCode) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putHLQuery("id",middlemanCode).putParameter("start","0").putParameter("rows","10");
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * First 5 comments matching hid with a fixed sellOrRent value.
	 */
	public JsonResponse middlemanComment(String url, String hid) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putHLQuery("hid",hid).putHLQuery("sellOrRent","103100000002").putParameter("start","0").putParameter("rows","5");
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Sends the version with a "v" prefix, so 3 becomes "v3".
	 */
	public JsonResponse updateApp(String url, int version) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("myVersion", "v"+String.valueOf(version));
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Suggestion and contact details go as query parameters of a GET.
	 */
	public JsonResponse feedBack(String url, String suggestion,
			String contactInfo) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("suggestion", suggestion).putParameter("contactInfo", contactInfo);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Replays the Set-Cookie value from an earlier reply's headers as the Cookie header; if header
	 * lacks Set-Cookie, the Cookie entry is null.
	 */
	public JsonResponse addFollow(String url, String uid, String followCondition, String solrCondition, Map<String,String>header) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("uc_id", uid).putParameter("followCondition",followCondition).putParameter("solrCondition",solrCondition);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			Map<String,Object> hd=new HashMap<String,Object>();
			if(header!=null)
				hd.put("Cookie", header.get("Set-Cookie"));
			
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",hd, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	
	/**
	 * Same cookie handling as addFollow, identifying the entry by followid.
	 */
	public JsonResponse delFollow(String url, String uid, String followid, Map<String,String>header){
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("uc_id", uid).putParameter("followid",followid);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			Map<String,Object> hd=new HashMap<String,Object>();
			if(header!=null)
				hd.put("Cookie", header.get("Set-Cookie"));
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",hd, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
		
	}
	/**
	 * Lists follow entries for uid with the same cookie handling.
	 */
	public JsonResponse findFollow(String url, String uid, Map<String,String> header) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("uc_id", uid);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			Map<String,Object> hd=new HashMap<String,Object>();
			if(header!=null)
				hd.put("Cookie", header.get("Set-Cookie"));
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",hd, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * followid is optional; without it only uid and paging are sent.
	 */
	public JsonResponse findHouseFollow(String url, String uid, String followid, String start, String rows, Map<String,String> header) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putParameter("uc_id", uid);
		if(followid!=null)
			builder.getPath().putParameter("followid", followid);
		builder.getPath().putParameter("start", start).putParameter("rows", rows);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			Map<String,Object> hd=new HashMap<String,Object>();
			if(header!=null)
				hd.put("Cookie", header.get("Set-Cookie"));
			setDeviceId(builder);
			httpService.request(builder.toString(),"get",hd, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Fetches the URL as given, without the device id.
	 */
	public JsonResponse getDefault(String url) {
		URIBuilder builder=new URIBuilder(url);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	/**
	 * Adds only an id query; no device id is sent.
	 */
	public JsonResponse getDetails(String url, String hid) {
		URIBuilder builder=new URIBuilder(url);
		builder.getPath().putHLQuery("id", hid);
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			httpService.request(builder.toString(),"get",null, null, listener, true);
		}catch(Exception e){
			e.printStackTrace();
		}
		this.code=listener.code;
		return listener.body==null?null:parseResponse(null,listener);
	}
	
	//密码和验证码放在表单正文里提交，不出现在地址中
	private void postForm(URIBuilder builder,RemoteServerHttpListener listener,String... form)throws Exception{
		StringBuilder body=new StringBuilder();
		// An odd number of form items throws on the missing value; the caller's catch turns that
		// into a null result.
		for(int i=0;i<form.length;i+=2)
			body.append(i==0?"":"&").append(form[i]).append('=').append(URLEncoder.encode(form[i+1],"utf-8"));
		Map<String,Object> headers=new HashMap<String,Object>();
		// Declares the body as a UTF-8 form so the encoded values are read correctly.
		headers.put("Content-Type","application/x-www-form-urlencoded;charset=UTF-8");
		httpService.request(builder.toString(),"post",headers, body.toString().getBytes("utf-8"), listener, true);
	}
	/**
	 * Adds openUUID only when a device id is known; the search and account methods call it before
	 * sending.
	 */
	private void setDeviceId(URIBuilder builder){
		if(RenterUtil.getInstance().getDeviceId()!=null){
			builder.getPath().putParameter("openUUID", RenterUtil.getInstance().getDeviceId());
		}
	}
	/**
	 * The url must already have a query string, since appver and devicecode are appended after "&"
	 * as given.
	 */
	public JsonResponse bindDeviceForPush(String url, String appver,
			String devicecode, Map<String,String> header) {
		url=url+"&appver="+appver;
		url=url+"&devicecode="+devicecode;
		RemoteServerHttpListener listener=new RemoteServerHttpListener();
		try{
			Map<String,Object> hd=new HashMap<String,Object>();
			if(header!=null)
				hd.put("Cookie", header.get("Set-Cookie"));
			httpService.request(url,"get",hd, null, listener, true);
			this.code=listener.code;
			// Returns early with no reply; code is set here only when request returns normally.
			if(listener.body==null)
				return null;
		}catch(Exception e){
			e.printStackTrace();
		}
		// Also reached after an exception; with no body, parseResponse fails internally and
		// returns null.
		return parseResponse(null,listener);
	}

}
