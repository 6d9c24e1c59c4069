/*
 * Runs the HTTP calls described by HttpRequest over HttpURLConnection, either plain or through
 * TFGSecureUrlConnection, and packs the outcome into an HttpResponse. The execute method opens the
 * connection and applies the method, headers and timeouts. It writes any body, then connects and
 * follows 301, 302 and 303 responses itself by rewriting the request URL and calling itself again.
 * executeAsync runs execute on a shared fixed thread pool and hands the result to a listener,
 * either on that worker thread or on the main looper. Failures produce a client-failure response
 * with status 0 unless a server status code can still be read.
 */
package com.eldatec.libs.secnet.client;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;

public class HttpClient {
    /**
     * Redirect hops are counted from 0, so up to 20 follow-up requests are made; at depth 20 the
     * 3xx response itself is returned.
     */
    static final int MAX_REDIRECTS = 20;

    /**
     * Every executeAsync call runs on this pool, so its size caps how many requests are in flight
     * at once.
     */
    private ExecutorService executorService;
    /**
     * Bound to the main looper so listener callbacks can be posted to the UI thread.
     */
    private Handler mainThreadHandler;

    public HttpClient(int numOfConcurrentThreads) {
        this.executorService = Executors.newFixedThreadPool(numOfConcurrentThreads);
        this.mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    HttpResponse execute(Context context, HttpRequest request) {
        return execute(context, request, 0);
    }

    private HttpResponse execute(Context context, HttpRequest request, int numOfRedirect) {
        OutputStreamWriter outputStreamWriter = null;
        OutputStream outputStream;
        HttpResponse response;

        // Query params are appended to whatever url holds, including a redirect target set by an
        // earlier hop.
        String url = request.buildUrl();
        Logger.log(this, "Invoking: "+url);

        HttpURLConnection urlConnection = null;
        try {
            // Any failure while opening the connection or setting the method returns a
            // client-failure response before anything is sent.
            if(request.secureNetworkingEnabled) {
                urlConnection = (HttpURLConnection)
                        TFGSecureUrlConnection.getSecureURLConnection(context, url);
            } else {
                urlConnection = (HttpURLConnection) new URL(url).openConnection();
            }
            urlConnection.setRequestMethod(request.method.toString());
        } catch (Exception ex) {
            Logger.warn(this, "Unable to open connection", ex);
            return HttpResponse.forClientFailure(ex);
        }

        //Headers
        if (request.headers != null) {
            for (Map.Entry<String, String> header : request.headers.entrySet()) {
                urlConnection.setRequestProperty(header.getKey(), header.getValue());
            }
        }

        //Connection settings
        urlConnection.setDoInput(true);
        // Values are in milliseconds; HttpURLConnection treats 0 as no timeout.
        urlConnection.setConnectTimeout(request.connectTimeout);
        urlConnection.setReadTimeout(request.readTimeout);

        //Write body, if any
        if (request.body != null) {
            // Must be set before getOutputStream is requested.
            urlConnection.setDoOutput(true);
            try {
                // Raw bytes take precedence, so a string body is only written when no byte content
                // exists.
                if (request.body.getRawBody() != null) {
                    outputStream = urlConnection.getOutputStream();
                    outputStream.write(request.body.getRawBody());
                    outputStream.flush();
                    outputStream.close();
                } else {
                    //the string input
                    outputStreamWriter = new OutputStreamWriter(urlConnection.getOutputStream(), request.encoding);
                    outputStreamWriter.write(request.body.getStringBody());
                    outputStreamWriter.flush();
                }
            } catch (Exception ex) {
                Logger.warn(this, "Unable to output data", ex);
                // On a write error the connection is dropped and no request is executed; the
                // finally block still closes the writer.
                response = HttpResponse.forClientFailure(ex);
                try {
                    urlConnection.disconnect();
                } catch (Exception discEx) {
                    //do nothing
                }
                return response;
            } finally {
                try {
                    if (outputStreamWriter != null) {
                        outputStreamWriter.close();
                    }
                } catch (Exception ex){
                    //do nothing
                }
            }
        }

        //redirects are handled manually
        urlConnection.setInstanceFollowRedirects(false);

        //execute
        try {
            //arrancamos la llamada...
            urlConnection.connect();

            //revisamos si deberíamos realizar una redirección...
            int responseCode = urlConnection.getResponseCode();
            // Only 301, 302 and 303 are followed; other 3xx codes such as 307 come back to the
            // caller as ordinary responses.
            if (responseCode == HttpURLConnection.HTTP_SEE_OTHER
                    || responseCode == HttpURLConnection.HTTP_MOVED_PERM
                    || responseCode == HttpURLConnection.HTTP_MOVED_TEMP) {
                String redirectedUrl = urlConnection.getHeaderField("Location");
                if(!TextUtils.isEmpty(redirectedUrl)
                        && numOfRedirect < MAX_REDIRECTS ) {

                    String finalUrl = getFinalUrl(request.url, redirectedUrl);
                    // The caller's HttpRequest is mutated, so it keeps the redirect target after
                    // the call returns.
                    request.withUrl(finalUrl);
                    urlConnection.disconnect();
                    return execute(context, request, numOfRedirect + 1);
                }
            }

            //obtenemos respuesta...
            response = new HttpResponse();
            // For a redirect with no Location, or past the limit, this is still the 3xx code.
            response.statusCode = urlConnection.getResponseCode();
            response.statusMessage = urlConnection.getResponseMessage();
            InputStream inputStream = null;
            if("gzip".equals(urlConnection.getContentEncoding())) {
                inputStream = new GZIPInputStream(urlConnection.getInputStream());
            } else {
                // For 4xx and 5xx statuses this throws IOException, which sends control to the
                // catch block.
                inputStream = urlConnection.getInputStream();
            }
            response.body = readStream(inputStream);
            inputStream.close();
            response.headers = urlConnection.getHeaderFields();
            Logger.log(this, "Response: %d %s", response.getStatusCode(), response.getStatusMessage());
        } catch (Exception ex) {
            //obtenemos respuesta erronea
            response = HttpResponse.forClientFailure(ex);
            // The server may still have answered, so status and error body are read best-effort: a
            // 404 yields statusCode 404, a "Client failure" message and the error body.
            response.headers = urlConnection.getHeaderFields();
            try {
                response.statusCode = urlConnection.getResponseCode();
            } catch (Exception reC) {
                //do nothing
            }
            try {
                response.body = urlConnection.getErrorStream() != null ?
                        readStream(urlConnection.getErrorStream()) : null;
            } catch (Exception reB) {
                //do nothing
            }
            Logger.warn(this, "Response error: " + response.getStatusCode() + " " + response.getStatusMessage(), ex);
        } finally {
            // Runs on every path out of the try, including after an error.
            urlConnection.disconnect();
        }

        return response;
    }

    void executeAsync(Context context, final HttpRequest request) {
        executeAsync(context, request, null);
    }

    void executeAsync(final Context context, final HttpRequest request, final ResponseListener listener) {
        executorService.submit(new Runnable() {
            @Override
            public void run() {
                // Blocks this pool thread for the whole call, redirects included.
                final HttpResponse response = execute(context, request);
                if(listener != null) {
                    // With handleResponseInBackground set, the listener runs on the pool thread;
                    // otherwise it is posted to the main thread.
                    if(request.handleResponseInBackground) {
                        listener.onResult(response);
                    } else {
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onResult(response);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Reads to end of stream in 1024-byte chunks and keeps both the bytes and a string decoded
     * with the platform default charset; the caller closes the stream.
     */
    private HttpBody readStream(InputStream is) throws IOException {
        //leemos...
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer, 0, buffer.length)) != -1) {
                baos.write(buffer, 0, len);
            }
            baos.flush();
        } finally {
            try {
                baos.close();
            } catch (Exception closeExc) {
                //do nothing
            }
        }

        byte[] rawBody = baos.toByteArray();
        return new HttpBody(rawBody, new String(rawBody));
    }

    private String getFinalUrl(String originalUrl, String redirectedUrl) {
        String finalUrl;

        // URI.resolve handles both absolute and relative Location values.
        finalUrl = URI.create(originalUrl).resolve(redirectedUrl).toString();

        return finalUrl;
    }
}
