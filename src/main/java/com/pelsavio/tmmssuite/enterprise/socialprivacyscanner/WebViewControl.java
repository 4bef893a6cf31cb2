/*
 * Lazily creates a single WebView under a static lock and returns the same instance on every later
 * call. Only the context from the first call is used. If construction throws, the error is printed
 * and null is returned.
 */
package com.pelsavio.tmmssuite.enterprise.socialprivacyscanner;

import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import com.pelsavio.tmmssuite.util.LogTagUtil;

public class WebViewControl {

    private static final String TAG = LogTagUtil.getLogTag(WebViewControl.class);
    static String lockObject="lock";
    private static WebView webView;
    public static boolean ready=false;
    public static boolean loading=false;

    public static WebView getInstance(Context context){
        try {
                 synchronized(lockObject) {
                	 if(webView==null){
                		 webView=new WebView(context);
                         Log.d(TAG, "new a webviwe instance ...");
                		 }else{
                            Log.d(TAG, "hava a instance ...");
                		 }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return webView;
    }
}
