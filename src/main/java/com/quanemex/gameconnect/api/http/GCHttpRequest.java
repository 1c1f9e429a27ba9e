/*
 * Sends GameConnect HTTP requests on a background AsyncTask and reports each outcome to a
 * GCAuthRequestHandler. The public methods resolve the URI, build a request by method name and add
 * an Authentication header holding the consumer key and secret plus any tokens. They then start
 * HttpRequestAsyncTask and return at once. The task attaches a JSON body to POST or PUT, executes
 * it with a fresh GCHttpClient and reads the whole response. It stores the x-user-grade and
 * x-friend-code headers in GCArchive, then calls the success callback for 2xx and the failure
 * callback otherwise. Setup and transport errors are reported as codes 5, 6 or 404.
 */
package com.quanemex.gameconnect.api.http;

import android.os.AsyncTask;

import com.quanemex.gameconnect.api.auth.GCAuthRequestHandler;
import com.quanemex.gameconnect.api.core.GCArchive;
import com.quanemex.gameconnect.api.core.GCLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class GCHttpRequest {
    private static String TAG = "GameConnect";

    /**
     * Always a POST to a path under the archived base URL. The header carries only the client
     * credentials, never the token fields.
     */
    public void createAnonymousUser(String userId, String payload, String url, String accessToken, GCAuthRequestHandler responseHandler) {
        URI uri = null;
        try {
            uri = new URI(getAbsoluteUrl(url));
            HttpUriRequest request = null;
            try {
                // Null headers and entity mean getRequest adds only Accept-Language. The payload
                // is attached later, inside the task.
                request = getRequest(uri, null, "POST", null);

                // With key K and secret S the header value is "clientId=K,clientSecret=S".
                String headerString = "clientId=" + GCArchive.get("consumerKey") + ",clientSecret=" + GCArchive.get("consumerSecret");
                request.addHeader("Authentication", headerString);

                GCLog.d(TAG, "Attempting HTTP request with method: " + "POST" + " to: " + uri.toString() + " for userId: " + userId + " with payload: " + payload);

                try {
                    // execute() only schedules the task, so this call returns before any network
                    // work happens. Only a failure to start the task is caught here, and it is
                    // reported as code 5.
                    new HttpRequestAsyncTask(request, payload, responseHandler).execute();
                } catch (Exception e) {
                    responseHandler.sendFailureMessage(5, "[createAnonymousUser] Exception : " + e);
                }
            } catch (IOException e) {
                responseHandler.sendFailureMessage(5, "[createAnonymousUser] IO Exception : " + e);
            }
        } catch (URISyntaxException e) {
            responseHandler.sendFailureMessage(5, "[create] Failed to create url from: " + getAbsoluteUrl(url));
        }
    }

    /**
     * Main entry point; the other overloads funnel into it. userId appears only in the debug log
     * line, and a null method becomes POST.
     */
    public void request(String method, String payload, String serverURL, String userId, String url, String accessToken, String tokenSecret, GCAuthRequestHandler responseHandler) {
        URI uri = null;
        try {
            if (serverURL != null) {
                // This is plain concatenation, so any slash between host and path must already be
                // in serverURL or url.
                uri = new URI(serverURL + url);
            } else uri = new URI(getAbsoluteUrl(url));
            HttpUriRequest request;
            try {
                if (method == null) method = "POST";
                request = getRequest(uri, null, method, null);

                String headerString = "clientId=" + GCArchive.get("consumerKey") + ",clientSecret=" + GCArchive.get("consumerSecret");

                // With both tokens present the value grows to
                // "clientId=K,clientSecret=S,mobileAccessToken=T,mobileAccessTokenSecret=X".
                if (accessToken != null) headerString += ",mobileAccessToken=" + accessToken;
                if (tokenSecret != null) headerString += ",mobileAccessTokenSecret=" + tokenSecret;

                request.addHeader("Authentication", headerString);

                GCLog.d(TAG, "Attempting HTTP request with method: " + method + " to: " + uri.toString() + " for userId: " + userId + " with payload: " + payload);

                try {
                    // A null payload uses the constructor that leaves serializedPayload null, so
                    // the task sends no body.
                    if (payload != null) new HttpRequestAsyncTask(request, payload, responseHandler).execute();
                    else  new HttpRequestAsyncTask(request, responseHandler).execute();
                } catch (Exception e) {
                    responseHandler.sendFailureMessage(5, "[HTTP] HttpTask Exception : " + e);
                }

            } catch (URISyntaxException e) {
                responseHandler.sendFailureMessage(5, "[HTTP] Failed to create url from: " + getAbsoluteUrl(url));
            }
        } catch (Exception e) {

            responseHandler.sendFailureMessage(5, "[HTTP] Failed to create url from: " + getAbsoluteUrl(url));
        }
    }

    /**
     * Same as the full form, with no userId for the log.
     */
    public void request(String method, String payload, String serverURL, String url, String accessToken, String tokenSecret, GCAuthRequestHandler responseHandler) {
        request(method, payload, serverURL, null, url, accessToken, tokenSecret, responseHandler);
    }

    /**
     * Sends a bodiless POST to a path under the archived base URL.
     */
    public void request(String userId, String url, String accessToken, String tokenSecret, GCAuthRequestHandler responseHandler) {
        request(null, null, null, userId, url, accessToken, tokenSecret, responseHandler);
    }

    /**
     * The method is matched by substring and case-sensitively, testing GET, POST, PUT and DELETE
     * in that order. For example, "POST" becomes HttpPost, while "post" reaches the Error branch.
     */
    private HttpUriRequest getRequest(URI uri, Map<String, String> headers, String methodType, HttpEntity entity) throws URISyntaxException, MalformedURLException {

        HttpUriRequest httpRequest;
        if (methodType.contains("GET")) {
            httpRequest = new HttpGet(uri);
        } else if (methodType.contains("POST")) {
            httpRequest = new HttpPost(uri);
            if (entity != null) {
                ((HttpPost) httpRequest).setEntity(entity);
            }
        } else if (methodType.contains("PUT")) {
            httpRequest = new HttpPut(uri);
            if (entity != null) {
                ((HttpPut) httpRequest).setEntity(entity);
            }
        } else if (methodType.contains("DELETE")) {
            httpRequest = new HttpDelete(uri);
        } else {
            GCLog.e(TAG, "Unsupported HTTP METHOD");
            // An Error rather than a checked exception, so the URISyntaxException and Exception
            // handlers in the callers do not catch it.
            throw new Error("Unsupported HTTP METHOD");
        }
        setRequestHeader(httpRequest, headers);
        return httpRequest;
    }

    /**
     * Entries with null values are skipped. setHeader replaces any existing header of the same
     * name.
     */
    void setRequestHeader(HttpUriRequest request, Map<String, String> header) {
        if (header != null) {
            Iterator<Entry<String, String>> headersEntrySetIterator = header.entrySet().iterator();
            while (headersEntrySetIterator.hasNext()) {
                Entry<String, String> headerEntry = headersEntrySetIterator.next();
                String headerValue = headerEntry.getValue();
                if (headerValue != null) {
                    request.setHeader(headerEntry.getKey(), headerValue);
                }
            }
        }
        // Set accepted language
        request.setHeader("Accept-Language", Locale.getDefault().toString());
    }

    /**
     * Works from the request, payload and handler given to its constructor and ignores the
     * execute() arguments. Its result is always null.
     */
    private class HttpRequestAsyncTask extends AsyncTask<HttpUriRequest, Boolean, String> {
        private HttpUriRequest request;
        private GCAuthRequestHandler responseHandler;
        private String serializedPayload;

        public HttpRequestAsyncTask(HttpUriRequest httpRequest, GCAuthRequestHandler responseHandler) {
            request = httpRequest;
            this.responseHandler = responseHandler;
        }

        public HttpRequestAsyncTask(HttpUriRequest httpRequest, String payload, GCAuthRequestHandler responseHandler) {
            request = httpRequest;
            this.responseHandler = responseHandler;
            serializedPayload = payload;
        }

        @Override
        protected String doInBackground(HttpUriRequest... params) {
            // onProgressUpdate is empty, so the true and false flags published here and in
            // onPostExecute have no effect.
            publishProgress(true);
            HttpResponse response = null;
            try {
                // Each task gets its own client, so the pool limits apply per request. No
                // connections are reused across tasks.
                GCHttpClient client = new GCHttpClient();

                if (serializedPayload != null) {// can add a payload to the request
                    // The exact class is compared, so GET and DELETE requests silently drop any
                    // payload.
                    if (this.request.getClass() == HttpPost.class) {
                        HttpPost hp = (HttpPost) this.request;

                        final StringEntity entity = new StringEntity(serializedPayload, HTTP.UTF_8);
                        hp.setEntity(entity);
                        hp.setHeader("Content-Type", "application/json;  charset=utf-8");
                    } else if (this.request.getClass() == HttpPut.class) {
                        HttpPut hp = (HttpPut) this.request;

                        final StringEntity entity = new StringEntity(serializedPayload, HTTP.UTF_8);
                        hp.setEntity(entity);
                        hp.setHeader("Content-Type", "application/json;  charset=utf-8");
                    }
                }
                // Asks the server to close the connection once the response is sent.
                this.request.setHeader("Connection", "close");

                try {
                    byte[] data = null;
                    // exec times
                    long oldTime = System.currentTimeMillis();
                    response = client.execute(this.request);

                    HttpEntity entity = response.getEntity();
                    int responseCode = response.getStatusLine().getStatusCode();
                    Header contentType = null;
                    String content = "No content";

                    // A 204 response is not read. In that case content stays "No content",
                    // contentType stays null and data stays null, which the success callback
                    // receives as is.
                    if (responseCode != 204) {
                        contentType = entity.getContentType();
                        InputStream is = entity.getContent();
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();

                        // Reads one byte at a time until read() returns -1 at end of stream. The
                        // stream is closed even when a read fails, which releases the connection.
                        try {
                            for (; ; ) {
                                int thisByte = is.read();
                                if (thisByte == -1) break;
                                bos.write(thisByte);
                            }
                        } finally {
                            is.close();
                        }


                        bos.flush();
                        // total amount of data read
                        data = bos.toByteArray();
                        if (bos != null) {
                            bos.close();
                        }

                        // This concatenation logs the array reference, not the bytes.
                        GCLog.i(TAG, "data: " + data);

                        // Decoded with the platform default charset and used only for the log line
                        // below.
                        content = new String(data);
                    }

                    String cType = null;

                    if (contentType != null) {
                        cType = contentType.toString();
                    }
                    
                    GCLog.i(TAG, "HTTPResponse received in [" + (System.currentTimeMillis() - oldTime) + "ms]");

                    //get Header
                    Header[] headerArray = response.getAllHeaders();
                    // Keys are the exact header names as received, so the lookups below are
                    // case-sensitive. A repeated header keeps only its last value.
                    Map<String, String> headers = new HashMap<String, String>();
                    String headerName;

                    for (int i = 0; i < headerArray.length; i++) {
                        headerName = headerArray[i].getName();
                        String headerValue = headerArray[i].getValue();
                        if (headerValue != null) {
                            headers.put(headerName, headerValue);
                        }
                    }
                    String gradeKey = "x-user-grade";
                    if (headers.containsKey(gradeKey)) {
                        GCArchive.put("localUserGrade", headers.get(gradeKey));
                        GCLog.i(TAG, "User grade : " + GCArchive.get("localUserGrade"));
                    }
                    else GCArchive.put("localUserGrade", "0");

                    String friendCodeKey = "x-friend-code";
                    if (headers.containsKey(friendCodeKey)) {
                        GCArchive.put("localFriendCode", headers.get(friendCodeKey));
                        GCLog.i(TAG, "User friend code : " + GCArchive.get("localFriendCode"));
                    }

                    GCLog.d(TAG, "responseCode: " + responseCode + " contentType: " + cType + " content: " + content);

                    // A status outside 200–299 reports the headers and the status code with an
                    // empty message. The body read above is not passed on.
                    if (responseCode < 200 || responseCode > 299) {
                        GCLog.d(TAG, "GCHttpRequest - failure response");
                        responseHandler.sendFailureMessage(headers, responseCode, "");
                    } else {
                        if (headers != null) {
                            GCLog.d(TAG, "GCHttpRequest - success reponse with header");
                            // cType is the Content-Type header object's string form, and data is
                            // the raw body bytes.
                            responseHandler.sendSuccessMessage(headers, cType, data);
                        } else {
                            GCLog.d(TAG, "GCHttpRequest - success reponse with content only");
                            responseHandler.sendSuccessMessage(cType, data);
                        }
                    }

                } catch (HttpHostConnectException e) {
                    GCLog.e(TAG, "GCHttpClient execution failed: " + e.toString());
                    responseHandler.sendFailureMessage(404, "[HTTP] HttpTask error: " + e.getLocalizedMessage());
                }

            } catch (SSLPeerUnverifiedException e) {
                // response is still null if execute() itself threw.
                GCLog.e(TAG, "HTTP SSL Exception " + e + " response: " + response);

                // Code 6 marks a TLS peer-verification failure, and code 5 below covers every
                // other exception.
                responseHandler.sendFailureMessage(6, "[HTTP] Untrusted or incorrectly configured SSL certificate");

            } catch (Exception e) {
                GCLog.e(TAG, "HTTP Client Exception " + e + " response: " + response);

                responseHandler.sendFailureMessage(5, "[HTTP] HttpTask error: " + e.getLocalizedMessage());
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(Boolean... values) {}

        @Override
        protected void onPostExecute(String result) {
            publishProgress(false);
        }
    }

    private static String getAbsoluteUrl(String url) {
        // Plain concatenation with the base URL stored under "GameConnectBaseURL", so the path
        // must supply its own leading slash if the base lacks a trailing one.
        return GCArchive.get("GameConnectBaseURL") + url;
    }
}
