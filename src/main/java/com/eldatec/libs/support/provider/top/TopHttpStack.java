/*
 * Volley HTTP stack that keeps HurlStack's request handling but opens each connection through
 * TFGSecureUrlConnection, using the context given at construction.
 */
package com.eldatec.libs.support.provider.top;

import android.content.Context;

import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TopHttpStack extends HurlStack implements HttpStack {
    private final Context context;

    public TopHttpStack(Context context) {
        this.context = context;
    }

    @Override
    protected HttpURLConnection createConnection(URL url) throws IOException {
        // The cast requires the returned connection to be an HttpURLConnection, or a
        // ClassCastException is thrown; HurlStack then configures and runs it.
        return (HttpURLConnection) TFGSecureUrlConnection.getSecureURLConnection(context, url);
    }
}
