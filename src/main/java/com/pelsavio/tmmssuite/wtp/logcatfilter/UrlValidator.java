/*
 * Accepts a non-empty string that fully matches either a host with a dot then two to four letters,
 * or four dot-separated groups of one to three digits, each optionally after a scheme and followed
 * by anything.
 */
package com.pelsavio.tmmssuite.wtp.logcatfilter;

import java.util.regex.Pattern;

public class UrlValidator {
    static Pattern hostPattern = Pattern.compile("(http[s]*\\://)*[a-zA-Z0-9\\-\\.\u4e00-\u9fa5]+\\.[a-zA-Z]{2,4}.*");
    static Pattern ipPattern = Pattern.compile("(http[s]*\\://)*[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}.*");

    public static boolean isValidUrl(String str){
        if(null == str || 0 == str.length() || !(hostPattern.matcher(str).matches() || ipPattern.matcher(str).matches())){
            return false;
        }
        return true;
    }
}
