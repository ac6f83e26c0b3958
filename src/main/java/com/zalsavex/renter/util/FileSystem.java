/*
 * Stream and file helpers: readBytes drains a stream to its end in 8 KB chunks, readString decodes
 * that in the given charset, and writeBytes replaces a file's content in one write.
 */
package com.zalsavex.renter.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileSystem {

	public static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte buffer[] = new byte[8192];
		int n;
		// read gives -1 only at end of stream; the stream stays open for the caller to close.
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	public static String readString(InputStream in, String charset) throws IOException {
		return new String(readBytes(in), charset);
	}

	/**
	 * Replaces the file's content; returns false when it could not be written.
	 */
	public static boolean writeBytes(File file, byte data[]) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			try {
				out.write(data);
			} finally {
				// Closed in finally so a failed write still releases the file.
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
