/*
 * Holds a URI as a separate scheme, credentials, host, port, fragment and a PathBuilder, and
 * writes them back out as text. A URI string is parsed once into these fields; after that, setters
 * and the PathBuilder's chained calls edit segments, query parameters and search terms. toString
 * and encode join the parts in the same order and hand the path and query to PathBuilder.toString.
 * clone copies the PathBuilder as well, so edits to a copy leave the original unchanged.
 */
package com.zalsavex.framework.util;

import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

/**
 * Builds a URI from parts; toString always adds "wt=json" to the query, so the output is aimed at
 * query servers taking that parameter.
 */
public class URIBuilder implements Cloneable {
	/**
	 * Defaults used by the no-argument constructor; a port of -1 means none is written.
	 */
	protected String scheme = "http";
	protected String username = "";
	protected String password = "";
	protected String host = "127.0.0.1";
	protected int port = -1;
	protected String frament = "";
	protected PathBuilder path = new PathBuilder();

	public URIBuilder() {
	}

	/**
	 * A parse failure throws IllegalArgumentException; credentials written as user:pass are split
	 * into username and password.
	 */
	public URIBuilder(String uri) {
		URI theurl;
		try{
			theurl = new URI(uri);
			scheme = theurl.getScheme();
			// getUserInfo is null when the URI has no credentials, and that case is turned into an
			// empty string below.
			username = theurl.getUserInfo();
			host = theurl.getHost();
			port = theurl.getPort();
			
			if(theurl.getRawQuery()!=null){
				// The query is joined back onto the path still encoded, so PathBuilder splits it into
				// parameters before decoding them.
				path = new PathBuilder(theurl.getRawPath()+'?'+theurl.getRawQuery());
			} else { 
				path = new PathBuilder(theurl.getRawPath());
			}
			frament = theurl.getFragment();
		}catch(Exception e){
			//ERROR
			throw new IllegalArgumentException(e);
		}
		if(username ==null) username = "";
		if(frament ==null) frament = "";
		int idx = username.indexOf(':');
		if(idx!=-1){
			password = username.substring(idx+1);
			username = username.substring(0,idx);
		}
	}

	/**
	 * The short port widens to int; the path goes through PathBuilder, so any query after '?' is
	 * parsed too.
	 */
	public URIBuilder(String protocol, String host, short port, String path) {
		setScheme(protocol);
		setHost(host);
		setPort(port);
		setPath(new PathBuilder(path));
	}
	
	/**
	 * Decodes %XX escapes as UTF-8 and keeps '+', as URI.getQuery does.
	 */
	protected static String decode(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "utf-8");
		} catch (Exception e) {
			return s;
		}
	}

	public String getFrament() {
		return frament;
	}

	public void setFrament(String frament) {
		this.frament = frament;
	}

	public URIBuilder clone(){
		URIBuilder res = new URIBuilder();
		res.scheme = this.scheme;
		res.username = this.username;
		res.password = this.password;
		res.host = this.host;
		res.port = this.port;
		res.path = this.path.clone();
		res.frament = this.frament;
		return res;
	}
	public String getUsername() { return username; }
	public void setUsername(String username) { this.username = username; }

	public String getScheme() { return scheme; }	
	public void setScheme(String scheme) { this.scheme = scheme; }

	public int getPort() { return port; }
	public void setPort(int port) { this.port = port; }

	public void setPath(PathBuilder path) { this.path = path; }

	public String getPassword() { return password; }

	public void setPassword(String password) { this.password = password; }
	
	public String getHost() { return host; }

	public void setHost(String host) { this.host = host; }

	public PathBuilder getPath() { return path; }

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getScheme());
		sb.append("://");

		if (getUsername().length() != 0) {
			sb.append(getUsername());

			if (getPassword().length() != 0) {
				sb.append(':');
				sb.append(getPassword());
			}

			sb.append('@');
		}

		sb.append(getHost());

		if (getPort() != -1) {
			sb.append(':');
			sb.append(getPort());
		}

		sb.append(getPath().toString());

		if (frament.length() != 0) {
			sb.append('#');
			sb.append(frament);
		}

		return sb.toString();
	}
	
	/**
	 * Produces the same text as toString, except that an exception from rendering the path is
	 * printed and the path is left out.
	 */
	public String encode(String charset) {
		StringBuilder sb = new StringBuilder();
		sb.append(getScheme());
		sb.append("://");

		if (getUsername().length() != 0) {
			sb.append(getUsername());

			if (getPassword().length() != 0) {
				sb.append(':');
				sb.append(getPassword());
			}

			sb.append('@');
		}

		sb.append(getHost());

		if (getPort() != -1) {
			sb.append(':');
			sb.append(getPort());
		}
		try {
			sb.append(getPath().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (frament.length() != 0) {
			sb.append('#');
			sb.append(frament);
		}

		return sb.toString();
	}

	/**
	 * Path and query of one URI: segments are joined with '/', the q terms form a search query,
	 * and other parameters follow in HashMap order.
	 */
	public class PathBuilder implements Cloneable {
		protected LinkedList<String> paths = new LinkedList<String>();
		protected HashMap<String, String> query = new HashMap<String, String>();
		/**
		 * Raw term written first in q; each later putHLQuery(String) call replaces it.
		 */
		protected String q_key;
		/**
		 * Field terms of the form key:value, joined after q_key.
		 */
		protected LinkedList<String> q = new LinkedList<String>();
		/**
		 * Charset used to URL-encode parameter values.
		 */
		protected String encoding = "utf-8";
		public PathBuilder() {
		}

		/**
		 * Splits at the first '?'; backslashes count as '/' and empty segments are dropped, so
		 * "/a//b/" gives segments a and b.
		 */
		public PathBuilder(String path) {
			if (path != null) {
				int questionMarkIndex = path.indexOf('?');
				String querystring = null;

				if (questionMarkIndex != -1) {
					querystring = path.substring(questionMarkIndex + 1);
					path = path.substring(0, questionMarkIndex);
				}

				if (path.length() != 0) {
					String[] paths = path.replace('\\', '/').split("/");

					for (int i=0;i != paths.length; ++ i) {
						String p = paths[i];

						if (p.length() != 0) {
							this.paths.add(p);
						}
					}
				}

				if (querystring != null && querystring.length() != 0) {				
					String[] splits = querystring.split("&");
					String value;

					// A piece without '=' becomes a name with an empty value, so "x=1&flag" gives
					// x=1 and flag=""; a repeated name keeps its last value.
					for (int i=0;i != splits.length; ++ i) {
						value = "";
						final String split = splits[i];
						int equalIndex = split.indexOf('=');

						if (equalIndex != -1) {
							value = split.substring(equalIndex + 1);
						} else {
							equalIndex = split.length();
						}

						String name = split.substring(0, equalIndex);
						query.put(decode(name), decode(value));
					}
				}
			}
		}

		/**
		 * Copies the lists and the map, so the copy's segments and parameters can change
		 * independently.
		 */
		public PathBuilder clone() {
			PathBuilder res = new PathBuilder();
			res.q_key = this.q_key;
			res.q = (LinkedList<String>) this.q.clone();
			res.encoding = this.encoding;
			res.paths = (LinkedList<String>) paths.clone();
			res.query = (HashMap<String, String>) this.query.clone();
			return res;
		}

		public int size() {
			return paths.size();
		}

		@SuppressWarnings("unchecked")
		public PathBuilder pushPath(String path) {
			paths.add(path);
			return this;
		}

		/**
		 * Throws NoSuchElementException when there are no segments, as LinkedList.removeLast does.
		 */
		public PathBuilder popPath() {
			paths.removeLast();
			return this;
		}
		public PathBuilder putParameter(String name, String value) {
			query.put(name, value);
			return this;
		}

		public PathBuilder removeParameter(String name) {
			query.remove(name);
			return this;
		}
		
		/**
		 * Null or empty input is ignored.
		 */
		public PathBuilder putHLQuery(String query_k){
			if(query_k!=null && query_k.length()!=0){
				q_key = query_k;
			}
			return this;
		}
		
		/**
		 * A null value adds nothing; the term is stored unencoded.
		 */
		public PathBuilder putHLQuery(String key,String value){
			if(value!=null){
				StringBuilder s = new StringBuilder(key);
				s.append(':').append(value);
				q.add(s.toString());
			}
			return this;
		}

		/**
		 * values needs at least two elements; ("price", {"1","5"}) adds price:1+TO+5, and a null
		 * bound adds nothing.
		 */
		public PathBuilder putHLQuery(String key,String[] values){
			if(values!=null && values[0]!=null && values[1] != null){
				StringBuilder s = new StringBuilder(key);
				s.append(':').append(values[0]).append("+TO+").append(values[1]);
				q.add(s.toString());
			}
			return this;
		}
		

		/**
		 * Example: segment select, q_key foo, q terms a:1 and b:2 and parameter rows=10 give
		 * /select?q=foo+AND+a:1+AND+b:2&rows=10&wt=json. Only parameter values are URL-encoded;
		 * names and q terms go out as stored.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			String path;

			for (Iterator<String> i = paths.iterator(); i.hasNext();) {
				path = i.next();
				sb.append('/');
				sb.append(path);
			}
			final String wt = "&wt=json";
			boolean needAmpersand = false;
			boolean q_keyHasOR = false;
			if(q.size()!=0 || q_key != null){
				sb.append("?q=");
				if(q_key != null){
					sb.append(q_key);
					if(!q.isEmpty()){
						sb.append("+AND+");
					}
						
				}
				for(int i=0;i<q.size();i++){
					if(i!=0 && !q_keyHasOR){
						sb.append("+AND+");
					}
					sb.append(q.get(i));
				}
				needAmpersand = true;
			}
			
			// The first parameter opens the query with '?' unless q already did, and each later
			// one is preceded by '&'.
			if (query.size() != 0) {
				if (!needAmpersand) {
					sb.append('?');
				}
				Map.Entry<String, String> entry;
				String name;
				String value;
				for (Iterator<Map.Entry<String, String>> i = query.entrySet().iterator(); i.hasNext();) {
					entry = i.next();

					name = entry.getKey();
					value = entry.getValue();

					if (needAmpersand) {
						sb.append('&');
					}

					sb.append(name);

					// An empty value writes the name alone.
					if (value.length() != 0) {
						sb.append('=');
						try {
							// Values of sort and filterQuery are written raw; an encoding failure
							// also falls back to the raw value.
							if("sort".equals(name) || "filterQuery".equals(name)){
								sb.append(value);	
							}else{
								sb.append(URLEncoder.encode(value, encoding));
							}
						} catch (Exception e) {
							sb.append(value);
						}
					}

					needAmpersand = true;
				}
			}
			// A bare path begins the query string with it.
			sb.append(needAmpersand ? wt : wt.replace('&', '?'));
			return sb.toString();
		}


		public String getEncoding() {
			return encoding;
		}

		public void setEncoding(String mEncoding) {
			this.encoding = mEncoding;
		}
	}

}
