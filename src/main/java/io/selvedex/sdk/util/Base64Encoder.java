/*
 * Encodes strings to standard padded Base64 using the A-Z, a-z, 0-9, +, / alphabet that the static
 * block builds in that order.
 */
package io.selvedex.sdk.util;

import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;

public class Base64Encoder {
	
	public static char[] base64Chars = new char[64];
	
	  static {
	    int i = 0;
	    for (char c = 'A'; c <= 'Z'; c++) base64Chars[i++] = c;
	    for (char c = 'a'; c <= 'z'; c++) base64Chars[i++] = c;
	    for (char c = '0'; c <= '9'; c++) base64Chars[i++] = c;
	    base64Chars[i++] = '+';
	    base64Chars[i++] = '/';
	  }
	  
	  /**
	   * Reverse lookup from ASCII code to 6-bit value, with -1 for characters outside the
	   * alphabet.
	   */
	  public static byte base64Indices[] = new byte[128];
	  static {
	    Arrays.fill(base64Indices, (byte) -1);
	    for (int i = 0; i < 64; i++) base64Indices[base64Chars[i]] = (byte) i;
	  }
	  
	  
	  public static String encodeBase64(String message){
		  String strRes = "";
		  // Null or empty input yields an empty string rather than an exception.
		  if(CommonUtils.isNullOrEmpty(message)){
			  strRes = "";
		  }else{
			  strRes = encodeBase64(message.getBytes());
		  }
		  

	    return strRes;
	  }
	  

	  
	  /**
	   * Base64로 인코딩을 하는 부분입니다.
	   */
	  private static String encodeBase64(byte[] data)
	  {
	    // outputLen counts the real characters; e.g. one input byte gives outputLen 2 in a 4-char
	    // array, so positions 2 and 3 become '='.
	    int pos = 0, inputLen = data.length, outputLen = (inputLen * 4 + 2) / 3;
	    char[] output = new char[((inputLen + 2) / 3) * 4];
	    int outputPos = 0;
	    while (pos < inputLen)
	    {
	      // Each pass packs up to three bytes into 24 bits and emits four 6-bit indexes, high bits
	      // first.
	      int val = (data[pos++] & 0xFF) << 16;
	      if (pos < inputLen) val |= (data[pos++] & 0xFF) << 8;
	      if (pos < inputLen) val |= (data[pos++] & 0xFF);
	      
	      output[outputPos++] = base64Chars[val >>> 18];
	      output[outputPos++] = base64Chars[(val >>> 12) & 0x3F];
	      output[outputPos] = (outputPos < outputLen ? base64Chars[(val >>> 6) & 0x3F] : '=');
	      outputPos++;
	      output[outputPos] = (outputPos < outputLen ? base64Chars[val & 0x3F] : '=');
	      outputPos++;
	    }
	    return new String(output);
	  }
	  
}
