/*
 * Sends HTTP GET and POST requests through HttpURLConnection, optionally via an HTTP or SOCKS
 * proxy parsed from a string, and puts the status code, the body or body file path, an error code
 * and the elapsed time into an HttpResponse. Both request methods open a fresh connection for each
 * round and repeat a round only when a SocketTimeoutException is thrown; httpPost also calls
 * itself again on other IOExceptions. Response bodies go through readContent, which either buffers
 * them in memory or streams them to a fixed file name inside a target directory. Before
 * connecting, each request method installs a NoSSLv3SocketFactory as the process-wide default
 * HTTPS socket factory.
 */
package com.pelsavio.mars.marssdk.update;

import android.util.Base64;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class HttpGet {
    private static  final String CONTENTFILE = "contentfile";
    /**
     * httpPost puts this boundary in the Content-Type header but writes postData exactly as given,
     * so callers must already have encoded the body as multipart parts separated by this exact
     * string.
     */
    private static final String Boundary = "----------bWFycyBxdWVyeQ0----------";
	static final int MAX_CONNECTIONS = 10;

    private static final String TAG = "HttpGet";
    static {		
		// These system properties apply to the whole process, turning on keep-alive and capping
		// the number of kept-alive connections at MAX_CONNECTIONS.
		System.setProperty("http.keepAlive", "true");
		System.setProperty("http.maxConnections", ""+ MAX_CONNECTIONS);    	
    }
    
   
    /**
     * Reads the stream to its end. With a non-empty targetPath the body goes into
     * targetPath/contentfile and null comes back; otherwise the bytes are returned. An IO failure
     * is thrown; any other failure returns null, so null alone does not tell a file write from an error.
     */
    private static byte[] readContent(InputStream inStream,String targetPath) throws IOException{
        byte[] content = null;
        OutputStream outStream;
        if(targetPath!=null&&targetPath.length()>0){
             // Each call truncates and rewrites the same file name in targetPath, so successive
             // downloads into one directory replace each other.
             outStream = new FileOutputStream(new File(targetPath, CONTENTFILE));
        } else {
            outStream = new ByteArrayOutputStream(80);        
        }
        byte buffer[] = new byte[80];
        int bytesRead;
        try{
        	while((bytesRead = inStream.read(buffer, 0, buffer.length)) != -1) {
            	outStream.write(buffer, 0, bytesRead);
        	}
        }catch(Exception e){
        	// The stream is closed before the exception is rethrown or null is returned, so a file
        	// handle does not stay open on failure.
        	outStream.close();
        	if (e instanceof IOException) {
        		throw (IOException) e;
        	}
        	return null;      	
        }
        
        if(outStream instanceof ByteArrayOutputStream){
            content = ((ByteArrayOutputStream)outStream).toByteArray();
        	outStream.close();
        }else{
        	outStream.close();
        }
        return content;
    }
	  
	/**
	 * Returns an HttpResponse for any IO failure rather than throwing; a non-empty targetPath must
	 * be an existing directory, otherwise opening its contentfile fails and the result is
	 * ERROT_OTHERS.
	 */
	public static HttpResponse httpGet(String url, String proxyUrl, String user, String pwd,
			int timeoutSecond, int maxRetry, String targetPath ){
        
		long start =System.currentTimeMillis();

		HttpResponse response = new HttpResponse();
        
        HttpURLConnection urlConnection = null;
        InputStream inStream = null;
        
        // Example: 30 becomes 30000 ms, while 5000 is kept as 5000 ms; the same value is used for
        // both the connect and the read timeout.
        if(timeoutSecond <=300){ //values up to 300 are seconds, so convert them to ms.
            timeoutSecond = timeoutSecond* 1000;
        }

		boolean needRetry = false;

        try {
            // Socket factory that leaves out the SSLv3 protocol.
            NoSSLv3SocketFactory sslSocketFactory = new NoSSLv3SocketFactory();

			// This replaces the default factory for every later HttpsURLConnection in the process,
			// not only for this request.
			HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
            URL urlObj = new URL(url);
            Proxy proxy = getProxy(proxyUrl);
			int i;
			// Each round builds a new connection because the previous one is disconnected in the
			// finally block below; with a maxRetry of 0 no request is sent and the error fields
			// stay as the new HttpResponse set them.
			for (i = 0; i < maxRetry; i++) {
				needRetry = false;
            if (proxy == Proxy.NO_PROXY) {
                urlConnection = (HttpURLConnection) urlObj.openConnection();
            } else {
                urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
                // user must not be null whenever a proxy is configured, because its length is read
                // here; credentials are only sent to HTTP proxies, never to SOCKS ones.
                if (user.length() != 0 && proxy.type()== Proxy.Type.HTTP) {
                    urlConnection.setRequestProperty("Proxy-Authorization", "Basic "+
                            Base64.encodeToString((user + ':' + pwd).getBytes(),Base64.NO_WRAP));
                }
            }
            urlConnection.setConnectTimeout(timeoutSecond);
            urlConnection.setReadTimeout(timeoutSecond);
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
            if (url.startsWith("https") || url.startsWith("HTTPS")) {
				HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
                ((HttpsURLConnection) urlConnection).
                    setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
            }

            urlConnection.setDoInput(true);   
            urlConnection.setRequestMethod("GET");

				try{
					urlConnection.connect();
					response.responseCode = urlConnection.getResponseCode();

					// A 404 body is still read, from the error stream; any other status, such as
					// 500, leaves content null, ends the loop without another round and still
					// reports NO_ERROR with that responseCode.
					if ((response.responseCode >= 200 && response.responseCode < 300) || response.responseCode == 404) {
						if (response.responseCode == 404) {
							inStream = new BufferedInputStream(urlConnection.getErrorStream());
						} else {
							inStream = new BufferedInputStream(urlConnection.getInputStream());
						}
						response.content = readContent(inStream,targetPath);
						if (targetPath != null) {
							response.contentFile = targetPath + File.separator+CONTENTFILE;
						}

					}
				}catch (SocketTimeoutException e){
					response.errorMsg = e.getMessage();
					response.errorCode = HttpResponse.ERROR_TIMEOUT;
					// Only this exception type repeats the round; the error fields set here
					// survive only if every round times out.
					needRetry = true;
				}catch (IOException e){
					Log.e(TAG, "exception:", e);
					// The error goes to the outer handler, which reports it as ERROT_OTHERS.
					throw e;
				} finally {
					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							Log.e(TAG, "exception:", e);
						}
					}

					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}

				if (!needRetry) {
					break;
				}
			}

			// i equals maxRetry only when every round timed out, so the last ERROR_TIMEOUT is
			// kept; otherwise the loop broke early, and a timeout from an earlier round is
			// cleared.
			if (i < maxRetry) {
				response.errorMsg = null;
				response.errorCode = HttpResponse.NO_ERROR;
			}
		}catch (IOException e){
			response.errorMsg = e.getMessage();
			// Non-timeout IO failures, including a malformed URL or a file that cannot be opened,
			// end here without another round.
			response.errorCode = HttpResponse.ERROT_OTHERS;
		}
		
		// The elapsed time covers all rounds, including the timed-out ones.
		response.time = System.currentTimeMillis() - start;
		
		return response;
	}
	
    /**
     * Deletes any existing file at targetLocation and then writes res to it; if the delete fails
     * nothing is written, and IO errors are only printed.
     */
    private static void saveToFile(byte[] res, String targetLocation){
    	
    	File targetFile = new File(targetLocation);
    	if(!targetFile.exists() || targetFile.delete()){
    		try {
				targetFile.createNewFile();
		    	BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(targetFile));
		    	fos.write(res);
		    	fos.flush();
		    	fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
    	}
    	
    }

    /**
     * Each round of the retry loop opens a new connection and writes the request. An IOException other than a timeout makes
     * the method call itself again with retrycount plus 1, down to a depth of 10, so a caller
     * should pass 0.
     */
    public static HttpResponse httpPost(String url,byte[] postData,
			String proxyUrl, String user,
            String pwd, int connection_timeout, int maxRetry, int retrycount,String saveFileLocation) {

		// Socket factory that leaves out the SSLv3 protocol.
		NoSSLv3SocketFactory sslSocketFactory = new NoSSLv3SocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);

		long start = System.currentTimeMillis();

		HttpResponse response = new HttpResponse();

		HttpURLConnection urlConnection = null;
		InputStream inStream = null;

		// The same seconds-or-milliseconds rule applies as in httpGet: 60 becomes 60000 ms, and
		// 1000 stays 1000 ms.
		int read_timeout_seconds = connection_timeout;
		if (read_timeout_seconds <= 300) { //values up to 300 are seconds, so convert them to ms.
			read_timeout_seconds = connection_timeout * 1000;
		}

		boolean bPostError = false;
		try {
			URL urlObj = new URL(url);
			Proxy proxy = getProxy(proxyUrl);
			boolean needRetry = false;
			int i;
			for (i = 0; i < maxRetry; i++) {
				needRetry = false;
			if (proxy == Proxy.NO_PROXY) {
				urlConnection = (HttpURLConnection) urlObj.openConnection();
			} else {
				urlConnection = (HttpURLConnection) urlObj.openConnection(proxy);
				if (user.length() != 0 && proxy.type() == Proxy.Type.HTTP) {
					urlConnection.setRequestProperty("Proxy-Authorization", "Basic " + Base64.encodeToString((user + ':' + pwd).getBytes(), Base64.NO_WRAP));
				}
			}
			urlConnection.setConnectTimeout(read_timeout_seconds);
			urlConnection.setReadTimeout(read_timeout_seconds);
			urlConnection.setRequestProperty("Accept", "*/*");
			urlConnection.setRequestProperty("Accept-Encoding", "identity");
			if (url.startsWith("https") || url.startsWith("HTTPS")) {
				HttpsURLConnection.setDefaultSSLSocketFactory(sslSocketFactory);
				((HttpsURLConnection) urlConnection).
						setHostnameVerifier(SSLSocketFactory.STRICT_HOSTNAME_VERIFIER);
			}

			urlConnection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + Boundary);
			urlConnection.setDoInput(true);
			urlConnection.setDoOutput(true);
			urlConnection.setRequestMethod("POST");

			//It is recommended to use this mode if the size is known. It help to save memory
			urlConnection.setFixedLengthStreamingMode(postData.length);
			// The body is written before the inner try, so a timeout or other IO error while
			// sending it reaches the outer IOException handler and leads to a recursive call
			// rather than another round of this loop.
			OutputStream out = urlConnection.getOutputStream();
			out.write(postData);
			out.flush();
			out.close();

				Log.d(TAG,String.format("[%d] round, max retry [%d],timeout=[%d]",i+1,maxRetry,read_timeout_seconds));
				try {
					urlConnection.connect();
					response.responseCode = urlConnection.getResponseCode();

					if ((response.responseCode >= 200 && response.responseCode < 300) || response.responseCode == 404) {
						if (response.responseCode == 404) {
							inStream = new BufferedInputStream(urlConnection.getErrorStream());
						} else {
							inStream = new BufferedInputStream(urlConnection.getInputStream());
						}
						response.content = readContent(inStream,saveFileLocation);
						if(saveFileLocation!=null){
							response.contentFile = saveFileLocation + File.separator+CONTENTFILE;
						}
					}
				} catch (SocketTimeoutException e) {
					response.errorMsg = e.getMessage();
					response.errorCode = HttpResponse.ERROR_TIMEOUT;
					needRetry = true;
				} finally {

					if (inStream != null) {
						try {
							inStream.close();
						} catch (IOException e) {
							Log.e(TAG, "finally", e);
						}
					}

					if (urlConnection != null) {
						urlConnection.disconnect();
					}
				}

				if (!needRetry) {
					break;
				}
			}

			if (i < maxRetry) {
				response.errorMsg = null;
				response.errorCode = HttpResponse.NO_ERROR;
			}

			bPostError = false;
		} catch (EOFException e) {

			// An EOFException marks the call for a retry but, unlike other IOExceptions, leaves
			// errorMsg and errorCode as the loop left them.
			Log.e(TAG, String.format("[%d] EOFException, max retry [%d]",retrycount+1,10));
			if (retrycount >= 10) {
				Log.e(TAG, "Get EOFException ", e);
			}
			bPostError = true;

		} catch (IOException e) {
			Log.e(TAG, String.format("[%d] IOException, max retry [%d]",retrycount+1,10));
			if (retrycount >= 10) {
				Log.e(TAG, "Outter IOException", e);
			}

			response.errorMsg = e.getMessage();
			response.errorCode = HttpResponse.ERROT_OTHERS;
			bPostError = true;
		}

		// Example: a caller passing 0 whose requests fail every time makes calls with retrycount 0
		// through 10, eleven in all, each running its own loop of up to maxRetry rounds, and the
		// response of the last call is returned.
		if (bPostError && (retrycount < 10)) {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			response = httpPost(url, postData, proxyUrl, user,
					pwd, connection_timeout, maxRetry, ++retrycount,saveFileLocation);
		} else {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			// Only the call that returns without recursing sets the elapsed time, so it measures
			// that last call alone.
			response.time = System.currentTimeMillis() - start;
		}

		return response;
	}
	
    private static Proxy getProxy(String strProxy){
	    	Proxy proxy  = Proxy.NO_PROXY;
	    	if(strProxy!=null&&strProxy.length()>0){
	    		int index = strProxy.indexOf("://");
	    		Proxy.Type type = Proxy.Type.HTTP;
	    		if(-1 != index){
	    			String tmp = strProxy.substring(index+3);
	    			String t = strProxy.substring(0, index);
		    		// The scheme is matched by prefix, so "socks4" and "socks5" both select SOCKS,
		    		// while a mixed-case "Socks" falls back to HTTP.
		    		if(t.startsWith("socks")||(t.startsWith("SOCKS"))){
		    			type = Proxy.Type.SOCKS;
                        strProxy = tmp;
		    		}else{
		    			strProxy = tmp;
		    		}
	    		}
	    		index = strProxy.indexOf(':');
	    		if(-1==index){
	    			proxy = Proxy.NO_PROXY;
	    		}else{
	    			String host = strProxy.substring(0, index);
	    			int port = Integer.parseInt(strProxy.substring(index+1));
	    			proxy = new Proxy(type, new InetSocketAddress(host, port));
	    		}
	    		
	    	}
	    	return proxy;
	    }
}
