/*
 * Packs a sequence of points into bytes and back. The first point is written as absolute x and y,
 * every later point as its difference from the one before, and each number goes through a signed
 * variable-length encoding. decodePolyline reads all the numbers with decodeVarints and sums the
 * pairs back into coordinates. main runs a round trip on random points and prints the sizes.
 */
package com.zalsavex.framework.util;

import android.graphics.Point;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

//Poly line 编解码
public class PolylineCodec {

	//编码 Point 序列
	//算法中编码dLat（纬度增量）和dLon（经度增量）,但是我们这里没有经纬度，所以直接编码
	//后序点当前与前序点的差值
	public static byte[] encodePolyline(Vector<Point> vPt){
		// Returns null for a null or empty vector, and also when an exception is caught during
		// encoding.
		byte[] encPt = null;
		
		try{
			if(vPt == null || vPt.size() <= 0){
				return null;
			}
			
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			
			//don't use unsigned int!! we need signed varint.
			for(int i = 0; i < vPt.size(); i ++){
				Point pt = vPt.elementAt(i);
				
				if(i == 0){
					writeSignedVarint(data, pt.x);
					writeSignedVarint(data, pt.y);
					continue;
				}
				
				Point preview_pt = vPt.elementAt(i-1);
				int x = pt.x - preview_pt.x;
				int y = pt.y - preview_pt.y;
				
				writeSignedVarint(data, x);
				writeSignedVarint(data, y);
			}
	
			encPt = data.toByteArray();		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return encPt;
	}	
	
	
	/**
	 * Puts the sign in the lowest bit and the magnitude above it; each output byte carries seven
	 * value bits in its top bits and uses its low bit as the end marker. Example: -3 becomes 7,
	 * written as the single byte 15; 100 becomes 200, written as 144 then 3. Returns the byte
	 * count.
	 */
	private static int writeSignedVarint(ByteArrayOutputStream ary, int varint){
		int _varint;
		if (varint < 0) {
			_varint = ((-varint) << 1) + 1;
	    } else {
	    	_varint = (varint << 1);
	    }
	    
	    int len = 0;

	    while(true){
	    	if(_varint < 0x80){
	    		//最后一个byte，最低位置1表示结束
	    		int d = ((_varint & 0x7f) << 1) + 1;
	    		ary.write(d);
	    		len ++;
	    		break;
	    	}
	    	else{
	    		//不是最后一个byte，最低位保持为0
	  		    int d = ((_varint & 0x7f) << 1);
	  		    ary.write(d);
	  		    len ++;
	  		    _varint >>= 7; // move on to the next 7 bits of _varint
	    	}
	    }
	    return len;
	}

	/**
	 * Returns null when data is null or empty, start lies outside data, or end passes data.length;
	 * otherwise each value reads bytes until one has its low bit set. Example: bytes 144 and 3
	 * give 72 | 1<<7 = 200, then 200>>1 = 100 with the sign bit clear.
	 */
	private static int[] decodeVarints(byte[] data, int start, int end){
		
		int[] ary = null;
		
		if(data == null || data.length <= 0 || !(start >= 0 && start < data.length)
				|| !(end <= data.length)){
			return ary;
		}
		
		int pos = start;
		Vector<Integer> vData = new Vector<Integer>();
		while (pos < end) {
			  int b;
			  int shift = 0;
			  int result = 0;
			  do {
				b = data[pos++] & 0x000000ff;
			    result |= (b >> 1 & 0x7f) << shift;
			    shift += 7;
			  } while ((b & 0x01) == 0);

			  int r = (result >> 1);
			  if ((result & 0x01) != 0) {
			    r = (-r);
			  }
			  
			  vData.addElement(r);
			}
		
		ary = new int[vData.size()];
		for(int i = 0; i < ary.length; i ++){
			ary[i] = vData.elementAt(i);
		}
		
		return ary;
	}
	
	//解码 Poly line
	public static Vector<Point> decodePolyline(byte[] data){
		return decodePolyline(data, 0, data.length);
	}
	/**
	 * An odd count of values throws while reading the missing y; the exception is printed and the
	 * points already built are returned.
	 */
	public static Vector<Point> decodePolyline(byte[] data, int start, int end){
		Vector<Point> vPt = new Vector<Point>();
		
		if(data == null || data.length <= 0 || !(start >= 0 && start < data.length)
				|| !(end <= data.length)){
			return vPt;
		}
		
		try{
			//解码 varint => int.
			int[] ary = decodeVarints(data, start, end);
			int x = 0;
			int y = 0;
			// Example: values 5, 5, -1, 2 give points (5,5) and (4,7).
			for (int i = 0; i < ary.length;) {
				x = x + ary[i++];
				y = y + ary[i++];
				
				Point pt = new Point(x, y);
				vPt.addElement(pt);
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		return vPt;
	}

	
	/**
	 * Prints the point count, the encoded byte count and the decoded point count; every point lies
	 * within 200 of the first, so the deltas stay small.
	 */
	public static void main(String[] args){
		Vector<Point>  vPts = new Vector<Point>();
		Point pt = new Point(1163456,3992345);
		vPts.addElement(pt);
		for(int i = 0; i < 5600; i ++){
			final int dX = (int) (Math.random() * 200);
			final int dY = (int) (Math.random() * 200);
			pt = new Point(1163456 + dX, 3992345 + dY);
			vPts.addElement(pt);
		}
		
		byte[] enc = encodePolyline(vPts);
		
		System.out.println("[vPts]" + vPts.size());
		System.out.println("[Enc]" + enc.length);
		
		Vector<Point> vDec = decodePolyline(enc);
		
		System.out.println("[Dec]" + vDec.size());
	}
}
