package com.pelsavio.tmmssuite.enterprise.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class TextUtils2 {
    
 /**
  * Returns true if the string is null or 0-length.
  * @param str the string to be examined
  * @return true if str is null or zero length
  */
 public static boolean isEmpty(CharSequence str) {
     if (str == null || str.length() == 0)
         return true;
     else
         return false;
 }

 /**
  * Returns true if the string is null or 0-length or only whitespace.
  */
 public static boolean isBlank(CharSequence str) {
     int length;
     if (str == null || (length = str.length()) == 0)
         return true;
     for (int i = 0; i < length; i++)
         if (!Character.isWhitespace(str.charAt(i)))
             return false;
     return true;
 }

	public static boolean isValidEmail(String email) {
		// A null email throws NullPointerException inside matcher().
		return Pattern
				.compile("([\\w-_\\.]*[a-zA-Z0-9])@(\\w+\\.)+\\w+")
				.matcher(email).matches();
	}

	public static boolean containsIllegalHostChars(String urlHost) {
	    // Allows only letters, digits, "-", ".", ":" and "%". A null host counts as illegal.
	    return containsMatch(urlHost, "([^a-zA-Z0-9-.:%])");
	}

	/**
	 * Returns true if the port is null, not numeric or outside 1..65535.
	 */
	public static boolean isInvalidPort(String urlPort) {
	    if (urlPort == null || containsMatch(urlPort, "([^0-9])")) {
	        return true;
	    } 
	    int port = 0;
	    try {
			// If digits overflow int, parsing fails, port stays 0, and the range check reports the
			// port as invalid.
			port = Integer.parseInt(urlPort);
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (port < 1 || port > 65535) {
			return true;
		}
		return false;
	}

	/**
	 * Null input counts as containing a match, so callers treat it as invalid.
	 */
	private static boolean containsMatch(String s,String illegalChars) {
	    if (s == null) {
	        return true;
	    }
	    Pattern p = Pattern.compile(illegalChars); 
	    Matcher m = p.matcher(s);
	    return m.find();
	}
	
	public static String readStreamToString(InputStream in) throws IOException {
		 StringBuilder sb = new StringBuilder(1024);
		 char[] cb = new char[512];
		 Reader r = null;
		 try 
		 { 
			 // Decodes as UTF-8 regardless of the platform default. The stream is closed when this
			 // finishes.
			 r = new BufferedReader(new InputStreamReader(in,"UTF-8") , 512); 	      
			 int avai = 0;
			 while ((avai= r.read(cb)) != -1)	
			 sb.append(cb,0,avai);
		 } 
		 finally 
		 { 
			 if (r != null) 
			 {
				 try 
				 { 
					 r.close(); 
				 } 
				 catch (IOException e) 
				 {		 
					 e.printStackTrace();
				 } 
			 } 
		 }
		 return sb.toString();
	 }
}
