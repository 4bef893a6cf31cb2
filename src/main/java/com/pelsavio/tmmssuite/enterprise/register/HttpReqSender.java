/*
 * Wraps one GET through TMMSHttpClient and keeps the status code, content type and unread body
 * stream of the last successful call for the getters. The caller reads the stream returned by
 * getContent.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;
import android.util.Log;

import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;

/**
 * Simple wrapper for making HTTP GET requests. sendRequest returns the resulting state:
 * -1 initial value, 0 input error, 1 request failed, 2 request succeeded.
 */
public class HttpReqSender {

	private static final String LOG_TAG = "tmmssuite.HttpReqSender";

	private int statusCode = 0;
	private InputStream content = null;

	// for retrieve ContentType
	private String contentType = null;

	private int state = -1;

	/**
	 * Set only by the one-argument constructor; sendRequest uses its own url parameter instead.
	 */
	public String url;

	// default empty construct
	public HttpReqSender() {
	}

	public HttpReqSender(String uri) {
		this.url = uri;
	}

	public int sendRequest(String url, Context context) {
		if (url == null) {
			Log.d(LOG_TAG, "uri is null");
			state = 0;
			return state;
		}
		Log.d(LOG_TAG, "uri is : " + url);

		TMMSHttpClient httpClient = new TMMSHttpClient(context);
		try {
			HttpGet httpGet = new HttpGet(url);
			// Execute HTTP Get Request
			HttpResponse response = httpClient.executeRequest(httpGet);

			// retrieve the content of http response
			statusCode = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			// A response without an entity makes this throw NullPointerException, which the final
			// catch turns into state 1.
			Header contentTypeHeader = entity.getContentType();
			contentType = (contentTypeHeader != null) ? contentTypeHeader.getValue() : null;

			content = entity.getContent();

			state = 2;
		} catch (HttpResponseException e) {
			Log.d(LOG_TAG, e.toString());
			state = 1;
		} catch (ClientProtocolException e) {
			Log.d(LOG_TAG, e.toString());
			state = 1;
		} catch (IOException e) {
			Log.d(LOG_TAG, e.toString());
			state = 1;
		} catch (IllegalArgumentException e) {
			Log.d(LOG_TAG, e.toString());
			state = 1;
		} catch (Exception e) {
			Log.d(LOG_TAG, e.toString());
			state = 1;
		}

		return state;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public InputStream getContent() {
		return content;
	}

	public String getContentType() {
		return contentType;
	}

	public int getState() {
		return state;
	}
}
