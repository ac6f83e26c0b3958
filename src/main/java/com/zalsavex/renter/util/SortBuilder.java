/*
 * Builds a query string of key:value terms joined by +AND+, with an optional keyword in front.
 * Each put method appends at most one term and returns this for chaining. A term is skipped when
 * its key is null, when its value (or start value) is null, or when that int is -1. toString joins
 * the terms in the order they were added.
 */
package com.zalsavex.renter.util;

import java.util.LinkedList;

public class SortBuilder {

	protected LinkedList<String> query = new LinkedList();
	String mKey;

	public SortBuilder putParameter(String sKey, String sValue) {

		if (sValue != null && sKey != null)
			query.add(new StringBuilder(sKey).append(':').append(sValue)
					.toString());
		return this;
	}

	public SortBuilder putParameter(String sKey, int iValue) {

		// Because -1 marks an unset value, -1 itself can never be sent as a real value.
		if (iValue != -1 && sKey != null)
			query.add(new StringBuilder(sKey).append(':').append(iValue)
					.toString());
		return this;
	}

	public SortBuilder putParameterIn(String sKey, String startValue, String endValue) {

		// Only startValue is checked: a null endValue is appended as the text "null".
		if (startValue != null && sKey != null)
			query.add(new StringBuilder(sKey).append(":[").append(startValue)
					.append("+TO+").append(endValue).append("]").toString());
		return this;
	}

	public void addKeyWord(String key) {

		mKey = key;
	}

	public SortBuilder putParameterIn(String sKey, int startValue, int endValue) {

		if (startValue != -1 && sKey != null)
			query.add(new StringBuilder(sKey).append(":[").append(startValue)
					.append("+TO+").append(endValue).append("]").toString());
		return this;
	}

	public String toString() {

		StringBuilder sb = new StringBuilder();
		if (mKey != null) {
			// The keyword is followed by two spaces: with keyword "a" and terms x:1 and y:2, the
			// result is "a  x:1+AND+y:2".
			sb.append(new StringBuilder(String.valueOf(mKey)).append("  ")
					.toString());
		}
		if (query.size() != 0) {
			for (int i = 0; i < query.size(); i++) {
				if (i != 0) {
					sb.append("+AND+");
				}
				sb.append((query.get(i)));
			}
		}
		return sb.toString();
	}

}
