/*
 * Converts between raw byte arrays and Java numbers in little-endian order (lowest byte first). It
 * also builds hex strings and MD5 digests, supplies character filters for text input fields, and
 * measures a point's distance from a line. Every member is static and keeps no state between
 * calls, so the helpers can be called in any order.
 */
package com.talberen.mobileCMSclientMulti;

import android.graphics.Point;
import android.text.InputFilter;
import android.text.Spanned;

import java.lang.reflect.Array;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.regex.Pattern;

public class DataConverter {
	
	/**
	 * Each filter tests the whole inserted text. If any character falls outside the allowed set,
	 * the entire insertion is dropped by returning an empty string; returning null keeps it
	 * unchanged. This filter allows letters, digits, underscore and dot.
	 */
	public static InputFilter ipFilter = new InputFilter() { // IP 주소용
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[a-zA-Z0-9_.]+$");
			if (!ps.matcher(source).matches()) return "";
			else return null;
		}
	};
	
	/**
	 * Digits only, so a pasted "12a" is rejected as a whole.
	 */
	public static InputFilter decimalFilter = new InputFilter() { //순수 숫자형
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[0-9]+$");
			if (!ps.matcher(source).matches()) return "";
			else return null;
		}
	};
	
	
	/**
	 * Only the characters are checked, not their order, so "1-.2" is accepted as well as "-1.5".
	 */
	public static InputFilter floatFilter = new InputFilter() { // 수치용
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[0-9.-]+$");
			if (!ps.matcher(source).matches()) return "";
			else return null;
		}
	};
	
	
	/**
	 * Needs at least four bytes. They are packed low byte first into IEEE 754 bits, so
	 * {0x00,0x00,0x80,0x3F} gives 0x3F800000, which is 1.0f.
	 */
	public static float ByteToFloat(byte[] bVal){
		float result = 0;
		int rslt = 0;
		rslt |= bVal[0] & 0xFF;
		rslt |= (bVal[1] & 0xFF)<<8;
		rslt |= (bVal[2] & 0xFF)<<16;
		rslt |= (bVal[3] & 0xFF)<<24;
		
		result = Float.intBitsToFloat(rslt);
	
		return result;
		
	}


	/**
	 * The compound assignments narrow to short, so the two bytes are read as a signed value:
	 * {0x00,0x80} yields -32768, not 32768.
	 */
	public static int Byte2ToInt(byte[] bVal){
		short result = 0;
		
		result |= bVal[0] & 0xFF;
		result |= (bVal[1] & 0xFF)<<8;
		
		return result;
	}
	
	
	/**
	 * Reverses IntToByte: {0x01,0x02,0x00,0x00} gives 0x0201, which is 513.
	 */
	public static int Byte4ToInt(byte[] bVal){
		int result = 0;
		
		result |= bVal[0] & 0xFF;
		result |= (bVal[1] & 0xFF)<<8;
		result |= (bVal[2] & 0xFF)<<16;
		result |= (bVal[3] & 0xFF)<<24;
		
		return result;
	}
	
	/**
	 * Writes the four bytes lowest first. The top byte's shift is arithmetic, but the byte cast
	 * keeps only its low eight bits, so -1 gives four 0xFF bytes.
	 */
	public static byte[] IntToByte(int iData)
	{
		byte[] result = new byte[4];
		result[0] |= (iData & 0x000000FF);
		result[1] |= ((iData & 0x0000FF00) >> 8);
		result[2] |= ((iData & 0x00FF0000) >> 16);
		result[3] |= ((iData & 0xFF000000) >> 24);
		
		return result;
	}
	
	public static short ByteToShort(byte[] src) {
	    short sVal;
	    sVal = 0;
	    sVal = (short) (sVal | (src[0] & 0xff));
	    sVal = (short) (sVal | ((src[1] & 0xff)<<8));
	      
	     return sVal;
	}
	
	
	
	/**
	 * Splits the input into rows of four bytes and drops any remainder, so ten bytes give two rows
	 * and the last two bytes are ignored.
	 */
	public static byte[][] BytezToBytezz4(byte src[])
	{
		int cnt = 0;
		
		cnt = src.length / 4;
		byte[][] dest = new byte[cnt][4];
		
		for( int i = 0 ; i < cnt ; i ++ )
		{
			System.arraycopy(src, (i*4), dest[i], 0, 4);
		}
		
		
		return dest;
	}


	//Sitename to Md5 Hash
	public static String GetMD5Hash(String source) {
		MessageDigest md5;
		String hash = null;
		try {
			md5 = MessageDigest.getInstance("MD5");
			md5.update(source.getBytes());
			// Signum 1 makes the 16-byte digest read as a positive number, so the hex text never
			// carries a minus sign.
			hash = new BigInteger(1, md5.digest()).toString(16);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// BigInteger drops leading zero nibbles, so they are restored to reach 32 hex digits.
		while(hash.length() < 32) hash = "0" + hash;
		return hash.toUpperCase();
		
	}
	
	/**
	 * Reads two hex characters per byte. An odd final character is ignored ("ABC" gives one byte,
	 * 0xAB), and a non-hex pair throws NumberFormatException.
	 */
	public static final byte[] HexStringToByteArray ( String hex ) {
		int l = hex.length() / 2;
		byte[] data = new byte[l];
		int i;
		for (i=0; i<l; i++) {
			data[i] = (byte) (Integer.parseInt(hex.substring(2*i, 2*i+2), 16) & 0x000000ff);
		}
		return data;
	}
	
	
	
	
	// distance from point e to the line through p and s
	public static float GetLengthLineToPoint(Point p, Point s, Point e) {
		float length = 0;
		float slope = 0;
		float base = 0;
		
		float px = p.x;
		float py = p.y;
		float sx = s.x;
		float sy = s.y;
		float ex = e.x;
		float ey = e.y;
		
		// Vertical and horizontal lines are handled separately, which keeps the slope calculation
		// from dividing by zero. When p equals s, the vertical case applies.
		if (px == sx) length = Math.abs(ex - px);            
		else if(py == sy) length = Math.abs(ey - py);
		else {
			slope = (sy - py) / (sx - px);
			base = sy - slope * sx;
			
			// Distance from e to the line y = slope*x + base: with p(0,0), s(2,2) and e(2,0), the
			// slope is 1 and base is 0, giving |2 - 0 + 0| / sqrt(2) ≈ 1.414.
			length = Math.abs(ex * slope + ey * -1 + base) / (float) Math.sqrt(slope * slope + 1);
			
		}
		return length;
		
	}
}
