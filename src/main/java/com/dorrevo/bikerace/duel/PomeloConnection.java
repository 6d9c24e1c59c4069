/*
 * Wraps one Pomelo client that talks over a secure WebSocket, with an SSL context built from the
 * certificate bundled as a raw resource. The constructor builds the client, installs the caller's
 * connection, close, responsiveness and error handlers, and starts connecting at once. Requests,
 * notifications and event listeners then go through this wrapper. Sends are dropped without error
 * while the socket is not open, and every method tolerates a client that was never built. A ready
 * flag set from outside is combined with the live socket and heartbeat state in isReady.
 */
package com.dorrevo.bikerace.duel;

import android.content.Context;
import android.util.Log;

import com.eldatec.libs.pomelo.client.CloseHandler;
import com.eldatec.libs.pomelo.client.ConnectionHandler;
import com.eldatec.libs.pomelo.client.ErrorHandler;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.client.PomeloClient;
import com.eldatec.libs.pomelo.client.PomeloClientBuilder;
import com.eldatec.libs.pomelo.client.ResponsivenessHandler;
import com.eldatec.libs.pomelo.exception.PomeloException;
import com.eldatec.libs.pomelo.socket.SecureWebSocketProvider;
import com.eldatec.libs.pomelo.utils.SSLUtils;
import com.xinggang.motofree.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class PomeloConnection 
{
    private PomeloClient client;
    /**
     * Volatile, so a write made on one thread is seen by isReady calls on other threads.
     */
    private volatile boolean ready;

    public PomeloConnection(String host, int port, Context context, ConnectionHandler connectionHandler, ErrorHandler errorHandler, CloseHandler closeHandler, ResponsivenessHandler responsivenessHandler)
    {
        // Any failure while loading the certificate, building or connecting is only printed. The
        // client stays null if the builder never finished, and the methods below then do nothing.
        try {
            StringBuffer stringBuffer = new StringBuffer();
            if(!host.contains("wss://"))
                stringBuffer.append("wss://");
            stringBuffer.append(host).append(":").append(port).append("/");

            // The finally block closes the stream even when building the SSL context throws, and
            // that exception still reaches the catches below.
            InputStream file = context.getResources().openRawResource(R.raw.certificate);
            SSLContext sslContext;
            try {
                sslContext = SSLUtils.buildSslContextFromCertificate(file);
            } finally {
                file.close();
            }

            // The builder gets the host and port as passed in, and the SSL context travels inside
            // the secure socket provider.
            client = new PomeloClientBuilder()
                                .withSocketProvider(new SecureWebSocketProvider(sslContext))
                                .withHost(host)
                                .withPort(port)
                                .build();

            // All four handlers are installed before connect, so they are in place for whatever
            // the connection reports from then on.
            client.setConnectionHandler(connectionHandler);
            client.setCloseHandler(closeHandler);
            client.setResponsivenessHandler(responsivenessHandler);
            client.setErrorHandler(errorHandler);
            client.connect();

        } catch (IOException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (PomeloException e) {
            e.printStackTrace();
        }
    }

    /**
     * An instance made this way has no client, so every method below does nothing and every check
     * returns false.
     */
    private PomeloConnection(){}

    /**
     * Skipped silently while the socket is not open, and then messageHandler is never called.
     * params must not be null, because it is turned into a string here.
     */
    public void sendRequest(String pomeloRoute, JSONObject params, MessageHandler messageHandler){
        try {

            if( this.isOpen() )
                client.request(pomeloRoute, params.toString(), messageHandler);

        } catch (PomeloException e) {
            e.printStackTrace();
        }

    }

    /**
     * Uses the same open check as sendRequest, but passes the JSONObject through as it is and
     * gives no handler for a reply.
     */
    public void sendNotification(String pomeloRoute, JSONObject params)
    {
        try {

            if( this.isOpen() )
                client.notify(pomeloRoute, params);

        } catch (PomeloException e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs only a built client, not an open socket.
     */
    public void addListener(String event, MessageHandler messageHandler)
    {
        if (client != null)
            client.listen(event, messageHandler);
    }

    public void removeListener(String event)
    {
        if (client != null)
            client.stopListening(event);
    }

    /**
     * Logs the disconnect even when there was no client to close.
     */
    public void disconnect()
    {
    	if (client != null)
    	    client.close();
        Log.d("CONNECTION", "DISCONNECTED");
    }

    /**
     * Defers to the client's own state, and returns false when no client exists.
     */
    public boolean isConnected()
    {
        return client != null && client.isConnected();
    }

    public boolean isOpen()
    {
        return client != null && client.isOpen();
    }

    /**
     * Set once the connector has answered the entry request: from then on the session takes duel
     * requests.
     */
    public void setReady(boolean ready)
    {
        this.ready = ready;
    }

    /**
     * True after the entry reply while the socket is open and the server answers heartbeats.
     */
    public boolean isReady()
    {
        return ready && client != null && client.isOpen()
                && client.getResponsivenessState() != PomeloClient.ResponsivenessState.NOT_RESPONDING;
    }
}
