/*
 * Sends Volley requests through Apache HttpClient but builds DELETE requests itself so they can
 * carry a body. Every other method goes to the parent stack unchanged. A DELETE is prepared in a
 * fixed order: the additional headers, then the request's headers, then the optional body, then
 * the prepare hook, and finally the timeouts before it is executed.
 */
package com.android.volley.toolbox;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.URI;
import java.util.Map;

/**
 * The HttpClientStack the app uses for requests whose DELETE carries a body (for example the
 * panel's MAC list): Volley's own HttpClientStack sends DELETE without one. Every other method
 * goes through HttpClientStack unchanged.
 */
public class OwnHttpClientStack extends HttpClientStack {

    public OwnHttpClientStack(HttpClient client) {
        super(client);
    }

    @Override
    public HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        // Only DELETE takes the custom path below.
        if (request.getMethod() != Request.Method.DELETE) {
            return super.performRequest(request, additionalHeaders);
        }
        HttpDeleteWithBody httpRequest = new HttpDeleteWithBody(request.getUrl());
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            httpRequest.setHeader(header.getKey(), header.getValue());
        }
        // Request headers are set after the additional headers, and setHeader replaces an earlier
        // value, so for a key present in both the request's own value is sent.
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            httpRequest.setHeader(header.getKey(), header.getValue());
        }
        byte[] body = request.getBody();
        // A null body sends DELETE with no entity and no Content-Type. addHeader appends rather
        // than replaces, so a Content-Type from the request headers would also be present.
        if (body != null) {
            httpRequest.addHeader("Content-Type", request.getBodyContentType());
            httpRequest.setEntity(new ByteArrayEntity(body));
        }
        // The hook runs before the timeouts are set, so the two timeouts below override any
        // timeout params it sets.
        onPrepareRequest(httpRequest);
        HttpParams httpParams = httpRequest.getParams();
        // The connect timeout is fixed at 5000 ms. The read timeout follows the request's own
        // timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
        HttpConnectionParams.setSoTimeout(httpParams, request.getTimeoutMs());
        return mClient.execute(httpRequest);
    }

    /** DELETE with an entity, which httpclient's HttpDelete does not allow. */
    private static class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {

        HttpDeleteWithBody(String uri) {
            setURI(URI.create(uri));
        }

        @Override
        public String getMethod() {
            // Reporting DELETE as the method name is what makes HttpClient send this
            // entity-carrying request as a DELETE.
            return "DELETE";
        }
    }
}
