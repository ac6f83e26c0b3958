package com.zalsavex.renter.util;

import java.io.IOException;
import java.io.Writer;
import java.util.LinkedList;

import org.json.simple.JSONValue;

/**
 * Streaming JSON writer: inside a map, writes alternate between key and value.
 */
public class JSonSax {

	protected Writer out;
	// per open map or array: {1 for a map, items written so far}
	protected LinkedList<int[]> levels = new LinkedList<int[]>();

	public JSonSax(Writer out) {
		this.out = out;
	}

	protected void write(String s) {
		try {
			out.write(s);
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	protected void item(String s) {
		int level[] = levels.peek();
		if (level != null) {
			// In a map, an odd count means a key was just written, so a colon follows. Otherwise a
			// comma separates this item from the previous one. Example: startMap, "a", 1, "b", 2
			// gives {"a":1,"b":2.
			if (level[0] == 1 && level[1] % 2 == 1) {
				write(":");
			} else if (level[1] > 0) {
				write(",");
			}
			level[1]++;
		}
		write(s);
	}

	public void startMap() {
		// A nested map or array counts as one item of its parent and is written before its own
		// level opens.
		item("{");
		levels.push(new int[] { 1, 0 });
	}

	public void endMap() {
		// Starts and ends must pair. Closing adds no item, because the parent's count already
		// holds it.
		levels.pop();
		write("}");
	}

	public void startArray() {
		item("[");
		levels.push(new int[] { 0, 0 });
	}

	public void endArray() {
		levels.pop();
		write("]");
	}

	public void writeString(String s) {
		item(JSONValue.toJSONString(s));
	}

	public void writeLong(long v) {
		item(Long.toString(v));
	}

	/**
	 * NaN and infinities, which JSON cannot hold, are written as null.
	 */
	public void writeDouble(double v) {
		item(JSONValue.toJSONString(Double.valueOf(v)));
	}

	public void flush() {
		try {
			out.flush();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}
}
