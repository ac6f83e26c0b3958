/*
 * Parses '|'-separated text that holds a version, a column count and a flat run of cells into a
 * JSON table. The constructor collects the cells between the markers; parseToJSONObject then
 * groups them into rows of the column count and takes the first row as the head.
 */
package com.zalsavex.framework.util;

import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplitContentParser{
	protected static final String begin = "$#";
	protected static final String end = "#$";
	private LinkedList<String> sequences = new LinkedList<String>();
	private int columnSize;
	protected String version;
	/**
	 * Example: "x|$#|v1|3|a,b|c|d|#$" skips "v1" and "3" until "a,b" holds a comma, then takes
	 * columnSize 3 from the piece before it, version "v1", and the cells a,b, c and d. Input
	 * without "$#" as the second piece leaves version "" and no cells.
	 */
	public SplitContentParser(String content, int col){
		String splits[] = content.split("\\|");
		if(splits.length < 3 || !splits[1].equals(SplitContentParser.begin)){
			version = "";
			// NOT THROW EXCEPTION
			return;
		}
		boolean first = true;
		for(int i = 2; i != splits.length; ++ i){
			String value = splits[i].trim();
			if(value.equals(SplitContentParser.end)){
				return;
			}else{
				if(first){
					if(value.indexOf(',') != -1){
						first = false;
						columnSize = Integer.valueOf(splits[i - 1].trim());
						StringBuilder s = new StringBuilder();
						for(int ii = 2; ii < i - 1; ++ ii){
							s.append(splits[ii]);
						}
						version = s.toString();
					}else{
						continue;
					}
				}
			}
			sequences.add(value);
		}
	}
	
	private JSONArray toJSONArray(String[] array) throws JSONException{
		JSONArray jarray = new JSONArray();
		for(int i = 0; i < columnSize; ++i){
			jarray.put(i, array[i]);
		}
		return jarray;
	}
	/**
	 * A trailing partial row is dropped; "row" counts the rows after the head, so with no full row
	 * it is -1 and no head is put.
	 */
	public JSONObject parseToJSONObject(){
		String[] temp = new String[columnSize];
		int i =0;
		LinkedList<String[]> rows = new LinkedList<String[]>();

		Iterator<?> iter = sequences.iterator();
		while(iter.hasNext()){
			String value = (String) iter.next();
			temp[i] = value;
			if(i == columnSize -1){
				rows.add(temp);
				temp = new String[columnSize];
				i = 0;
				continue;
			}
			i++;
		}
		JSONObject result = new JSONObject();
		JSONArray dataArray = new JSONArray();
		try {
			result.put("col", columnSize);
			result.put("row", rows.size() - 1);
			for(i = 0; i < rows.size();++i){
				String[] rowArray = rows.get(i);
				JSONArray array = toJSONArray(rowArray);
				if(i == 0){
					result.put("head", array);
					continue;
				}
				dataArray.put(i-1, array);
			}
			result.put("rowdata", dataArray);
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}
}
