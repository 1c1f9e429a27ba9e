/*
 * Builds the Apache HTTP client that each GameConnect request creates for itself. The constructor
 * fixes HTTP/1.1, UTF-8 content, connection-pool limits and a device-specific user agent.
 * setConnectionTimeout then applies one value to both the connect and the read timeouts.
 */
package com.quanemex.gameconnect.api.http;

import android.os.Build;

import com.quanemex.gameconnect.api.GCPlatform;

import org.apache.http.ProtocolVersion;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class GCHttpClient extends DefaultHttpClient {
    static final String TAG = "GameConnect";

    public GCHttpClient() {
        HttpParams params = getParams();

        HttpProtocolParams.setVersion(params, new ProtocolVersion("HTTP", 1, 1));
        
        // The client does not answer authentication challenges itself. With Expect: 100-continue
        // off, request bodies are sent at once instead of waiting for an interim reply.
        params.setBooleanParameter(ClientPNames.HANDLE_AUTHENTICATION, false);
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);

        // Support connections for additional parallel operations
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 4);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE, 2);

        HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);

        // The result has the form "GameConnect/<sdk version> (Android <release>;
        // <manufacturer>-<model>)".
        String userAgent = "GameConnect/"
                + GCPlatform.getSdkVersion()
                + " (Android " + Build.VERSION.RELEASE
                + "; " + Build.MANUFACTURER + "-" + Build.MODEL
                + ")";
        params.setParameter( HttpProtocolParams.USER_AGENT, userAgent);
    }

    public void setConnectionTimeout(long timeout) {
        // Both values are milliseconds, and the long is narrowed to int. A timeout above
        // Integer.MAX_VALUE would therefore wrap to a different number.
        getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, (int) timeout);
        getParams().setParameter(CoreConnectionPNames.SO_TIMEOUT, (int) timeout);
    }
}
