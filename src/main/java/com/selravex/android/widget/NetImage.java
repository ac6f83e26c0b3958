/*
 * Builds a request string from width, height, level and the latArea/lngArea pair, with fixed text
 * pieces stored masked and unmasked by decode at use. getImageUrl joins the pieces in order and
 * ends with a shifted, URL-encoded copy of the coordinate pair.
 */
package com.selravex.android.widget;

import com.homelink.android.common.MyImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class NetImage {

	private static final String emptyString = "";

	public static boolean sharedFlag;
	public static boolean forceEncode;

	public static final String getImageUrl(MyImageView imageView, double latArea, double lngArea, int level, int width,
			int height) {
		// Returns null unless imageView's authorization matches a decoded constant.
		if (imageView != null && decode(emptyString).equals(imageView.getAuthorization())) {
			StringBuffer stringbuffer = new StringBuffer(decode(emptyString));
			String s = (new StringBuilder(decode(emptyString))).append(width).append(emptyString).append(height)
					.toString();
			stringbuffer.append(s);
			s = (new StringBuilder(decode(emptyString))).append(level)
					.toString();
			stringbuffer.append(s);
			s = (new StringBuilder(decode(emptyString))).append(latArea).append(emptyString).append(lngArea).toString();
			stringbuffer.append(s);
			s = (new StringBuilder(decode(emptyString)))
					.append(encodeShifted((new StringBuilder(String.valueOf(latArea))).append(emptyString)
							.append(lngArea).toString(), 4)).toString();
			stringbuffer.append(s);
			return stringbuffer.toString();
		} else {
			return null;
		}
	}

	private static final String encodeShifted(String text, int shift) {
		StringBuffer buffer = new StringBuffer();
		int length = text.length();

		int i = 0;
		if (forceEncode || i < length) {
			do {
				char c = text.charAt(i);
				// Each character moves up by shift + 5 code points, so with shift 4 the digit '1'
				// (49) becomes ':' (58). The result is then URL-encoded, falling back to the raw
				// shifted text if the charset is rejected.
				buffer.append((char) (c + shift + 5));
			} while (++i < length);
		}

		String s;
		try {
			s = URLEncoder.encode(buffer.toString(), decode(emptyString));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			s = buffer.toString();
		}
		return s;
	}

	private static String decode(String encoded) {
		char[] chars = encoded.toCharArray();
		int length = chars.length;

		int i = 0;
		if (length <= 1 || i < length) {
			do {
				int key;
				// XOR with a key chosen by position modulo 5; applying it twice restores the
				// input.
				switch (i % 5) {
				case 0:
					key = 47;
					break;
				case 1:
					key = 105;
					break;
				case 2:
					key = 103;
					break;
				case 3:
					key = 14;
					break;
				default:
					key = 123;
					break;
				}
				chars[i] = (char) (key ^ chars[i]);
				i++;
			} while (i < length);
		}

		return new String(chars);
	}

}
