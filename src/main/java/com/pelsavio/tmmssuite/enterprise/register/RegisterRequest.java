/*
 * Posts an XML body to a URL through TMMSHttpClient and returns the response only when the status
 * is accepted. It is a Callable whose call delegates to execute, so it can run under an executor.
 */
package com.pelsavio.tmmssuite.enterprise.register;

import android.content.Context;

import com.pelsavio.tmmssuite.enterprise.tmmshttpclient.TMMSHttpClient;

import java.util.concurrent.Callable;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;

public class RegisterRequest implements Callable<HttpResponse> {
    private Context context;
    private String url;
    private String xml;

    @Override
    public HttpResponse call() throws Exception {
        return this.execute();
    }

    public RegisterRequest(Context context, String url, String xml) {
        this.context = context;
        this.url = url;
        this.xml = xml;
    }

    public HttpResponse execute() throws Exception {
        HttpResponse response = null;
        // A new client for each request.
        TMMSHttpClient client = new TMMSHttpClient(context);
        HttpPost httpRequest = new HttpPost(url);
        // The XML is sent as UTF-8 text.
        StringEntity xmlEntity = new StringEntity(xml, "utf-8");
        httpRequest.setEntity(xmlEntity);
        response = client.executeRequest(httpRequest);
        int statusCode = response.getStatusLine().getStatusCode();
        // Accepts 2xx and 401. Any other status, such as 500, throws, so a caller waiting on the
        // Callable gets a failure instead of the response.
        if ((statusCode < 200) || ((statusCode >= 300) && (statusCode != 401))) {
            throw new RuntimeException();
        }
        return response;
    }

}
