/*
 * Runs the Pomelo package protocol over a WebSocket: once the socket opens it sends a handshake,
 * and the server's handshake reply loads protobuf schemas and the route dictionary, marks the
 * client connected, is acknowledged and fires the success callbacks. Incoming binary frames are
 * decoded into packages and dispatched by type; a DATA message whose id matches a pending request
 * goes to that request's handler, and otherwise to the listeners registered for its route.
 * Outgoing requests and notifications share one encoding path that picks protobuf or string
 * encoding and route compression per route. Heartbeats form a loop: each heartbeat received
 * schedules one heartbeat send after the handshake interval, and each send arms a responsiveness
 * timeout and a heartbeat timeout on fresh Timer threads.
 */
package com.eldatec.libs.pomelo.client;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.pomelo.exception.PomeloException;
import com.eldatec.libs.pomelo.protobuf.Protobuf;
import com.eldatec.libs.pomelo.protocol.PomeloHandshake;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.eldatec.libs.pomelo.protocol.PomeloPackage;

import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;

public class PomeloClient extends WebSocketClient {

    /**
     * RECOVERING sits between the other two: from NOT_RESPONDING, one received package moves to
     * RECOVERING and a second moves to RESPONDING.
     */
    public enum ResponsivenessState {
        RESPONDING,
        NOT_RESPONDING,
        RECOVERING
    };

    /**
     * Filled from the schemas in the server handshake; encodeMessage and deComposeBody ask it per
     * route whether protobuf applies.
     */
    private Protobuf protobuf = new Protobuf();

    private CloseHandler closeHandler;
    private KickHandler kickHandler;
    private ResponsivenessHandler responsivenessHandler;
    private ErrorHandler errorHandler;
    private ConnectionHandler connectionHandler;
    /**
     * One-shot callbacks set by connect(onSuccess, onFailure); both are cleared after the first
     * handshake success, and the failure one is also cleared after the first error.
     */
    private ConnectionHandler connectionSuccessHandler;
    private ErrorHandler connectionFailureHandler;

    /**
     * Starts as a default instance and is replaced by the server's handshake, which supplies the
     * heartbeat interval, both timeouts and the route dictionary.
     */
    private PomeloHandshake handshake;
    /**
     * Incremented under the lock on this, so the first request gets id 1; id 0 is used for
     * notifications.
     */
    private int requestId;
    private boolean connected;
    private Timer heartbeatTimer;
    private Timer heartbeatTimeoutTimer;
    private Timer responsivenessTimeoutTimer;

    private ResponsivenessState responsivenessState;
    /**
     * Maps a request id to its route, because a response is matched by id and decodeMessage needs
     * the route back for the protobuf lookup.
     */
    private Map<Integer, String> routeMap;
    private Map<Integer, MessageHandler> requestCallbackMap;
    private Map<String, List<MessageHandler>> listenersCallbackMap;

    /**
     * The socket is handed to WebSocketClient before any connect, and the state starts at
     * NOT_RESPONDING until onOpen.
     */
    protected PomeloClient(URI uri, Socket socket) {
        super(uri);
        this.handshake = new PomeloHandshake();
        this.requestId = 0;
        this.connected = false;
        this.responsivenessState = ResponsivenessState.NOT_RESPONDING;
        this.routeMap = Collections.synchronizedMap(new HashMap<Integer, String>());
        this.requestCallbackMap = Collections.synchronizedMap(new HashMap<Integer, MessageHandler>());
        this.listenersCallbackMap =  new HashMap<>();
        setSocket(socket);
    }

    /// Property accessors

    public ConnectionHandler getConnectionHandler() {
        return connectionHandler;
    }

    public void setConnectionHandler(ConnectionHandler connectionHandler) {
        this.connectionHandler = connectionHandler;
    }

    public ErrorHandler getErrorHandler() {
        return errorHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        this.errorHandler = errorHandler;
    }

    public CloseHandler getCloseHandler() {
        return closeHandler;
    }

    public void setCloseHandler(CloseHandler closeHandler) {
        this.closeHandler = closeHandler;
    }

    public KickHandler getKickHandler() {
        return kickHandler;
    }

    public void setKickHandler(KickHandler kickHandler) {
        this.kickHandler = kickHandler;
    }

    public ResponsivenessHandler getResponsivenessHandler() {
        return responsivenessHandler;
    }

    public void setResponsivenessHandler(ResponsivenessHandler responsivenessHandler) {
        this.responsivenessHandler = responsivenessHandler;
    }

    public boolean isConnected() {
        return connected;
    }

    public ResponsivenessState getResponsivenessState() {
        return this.responsivenessState;
    }

    /// Public methods

    public void connect(ConnectionHandler onSuccess, ErrorHandler onFailure) {
        // Set connection callbacks.
        this.connectionSuccessHandler = onSuccess;
        this.connectionFailureHandler = onFailure;
        connect();
    }

    @Override
    public void connect() {
        Logger.log(this, "Opening connection.");
        super.connect();
    }

    @Override
    public void close() {
        Logger.log(this, "Closing connection.");
        // State is reset and all three timers cancelled before the socket is closed, so no
        // scheduled heartbeat or timeout task runs after close.
        responsivenessState = ResponsivenessState.NOT_RESPONDING;
        this.connected = false;
        // Cancel timers
        cancelHeartbeatTimeout();
        cancelHeartbeat();
        cancelResponsivenessTimeout();
        super.close();
    }

    @Override
    public void onOpen(ServerHandshake handshake) {
        Logger.log(this, "Opened connection");
        // Opening jumps straight to RESPONDING without passing through RECOVERING.
        responsivenessState = ResponsivenessState.RESPONDING;
        try {
            // Create and send handshake request
            byte[] handshakePayload = PomeloPackage.strencode(PomeloHandshake.serialize("com.eldatec.libs.pomelo",
                        "1.1.4").toString());
            sendPackage(PomeloPackage.Type.HANDSHAKE, handshakePayload);
        } catch (PomeloException e) {
            // A handshake encoding failure is only logged; onError is not called, so no failure
            // callback fires.
            Logger.warn(this, "Failed to encode handshake.", e);
        }
    }

    /// Events handling

    @Override
    public void onMessage(String message) {
        // Pomelo does not use non binary String messages.
    }

    @Override
    public void onMessage(ByteBuffer binaryMessage) {
        // The whole backing array of the buffer is handed to the decoder.
        PomeloPackage pkg = PomeloPackage.decode(binaryMessage.array());
        
        switch(pkg.getType()) {
        case HANDSHAKE:
            try {
                onHandshake(pkg);
            } catch (PomeloException e) {
                onError(new PomeloException("Unexpected failure on handshake.", e));
            }
            break;
        case HEARTBEAT:
            onHeartbeat(pkg);
            break;
        case DATA:
            try {
                onMessage(pkg);
            } catch (PomeloException e) {
                onError(new PomeloException("Unexpected failure onMessage.", e));
            }
            break;
        case KICK:
            onKick(pkg);
            break;
        }
        // Update responsiveness state from received messages.
        switch(pkg.getType()) {
        case HANDSHAKE:
        case HEARTBEAT:
        case DATA:
        case KICK:
            socketResponded();
            break;
        }
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        Logger.log(this, "Connection closed by " + (remote ? "remote peer" : "client") + ".");
        // Unlike close(), this does not reset responsivenessState, but it does cancel the same
        // three timers.
        this.connected = false;
        cancelHeartbeatTimeout();
        cancelHeartbeat();
        cancelResponsivenessTimeout();
        if (closeHandler != null) {
            closeHandler.onClose(code, reason, remote);
        }
    }

    @Override
    public void onError(Exception error) {
        Logger.warn(this, "Got error.", error);
        // While a connect(onSuccess, onFailure) is pending, the first error goes only to the
        // failure callback, which is then cleared; later errors reach errorHandler.
        if (connectionFailureHandler != null) {
            connectionFailureHandler.onError(error);
            connectionFailureHandler = null;
        } else if (errorHandler != null) {
            errorHandler.onError(error);
        }
    }

    private void onKick(PomeloPackage pkg) {
        Logger.log(this, "Kicked.");
        if (kickHandler != null) {
            kickHandler.onKick();
        }
    }

    private void onMessage(PomeloPackage pkg) throws PomeloException {
        PomeloMessage msg = decodeMessage(pkg.getBody());
        // A matching handler is called once and then removed; an id with no pending handler, such
        // as 0, falls through to the route listeners.
        MessageHandler callback = requestCallbackMap.get(msg.getId());
        if (callback != null) {
            callback.onMessage(msg);
            requestCallbackMap.remove(msg.getId());
        }
        else { // Treat incoming message as an event notification.
            List<MessageHandler> listeners = listenersCallbackMap.get(msg.getRoute());
            if (listeners != null) {
                for (MessageHandler listener : listeners) {
                    listener.onMessage(msg);
                }
            }
        }
    }

    /**
     * This is the only place a heartbeat send is scheduled, so heartbeats start only after the
     * server sends one; an interval of 0 or less disables them.
     */
    private void onHeartbeat(PomeloPackage pkg) {
        // Schedule a heartbeat.
        if (handshake.getHeartbeatInterval() > 0) {
            scheduleHeartbeat();
        }
    }

    private void onHandshake(PomeloPackage pkg) throws PomeloException {
        // connected becomes true before the schemas load, so a failing load leaves the client
        // marked connected but with no HANDSHAKE_ACK sent.
        this.handshake = PomeloHandshake.deserialize(PomeloPackage.strdecode(pkg.getBody()));
        this.connected = true;
        protobuf.load(handshake.getClientProtos(), handshake.getServerProtos());
        Logger.log(this, "Handshake finished with success: " + this.handshake + ".");
        sendPackage(PomeloPackage.Type.HANDSHAKE_ACK, null);
        if (connectionSuccessHandler != null) {
            connectionSuccessHandler.onSuccess(this);
            // Clearing the failure callback as well sends later errors to errorHandler.
            connectionSuccessHandler = null;
            connectionFailureHandler = null;
        }
        if (connectionHandler != null) {
            connectionHandler.onSuccess(this);
        }
    }

    private void onNotResponding() {
        if (responsivenessHandler != null) {
            responsivenessHandler.onNotResponding();
        }
    }

    private void onResponded() {
        if (responsivenessHandler != null) {
            responsivenessHandler.onResponded();
        }
    }

    /// Requests server

    public int request(String route, JSONObject message, MessageHandler handler) throws PomeloException {
        return request(route, message == null ? null : message.toString(), handler);
    }

    public int request(String route, String message, MessageHandler handler) throws PomeloException {
        Logger.log(this, "Requested route: " + route + ".");
        // With no handler there is no reply to wait for, so the call becomes a notification and
        // returns 0.
        if (handler == null) {
            return notify(route, message);
        }
        int id;
        synchronized (this) {
            id = ++requestId;
        }
        // Both maps are filled before sending so that a fast response already finds its route and
        // handler.
        this.routeMap.put(id, route);
        this.requestCallbackMap.put(id, handler);
        return sendMessage(id, route, message);
    }

    public int notify(String route, JSONObject message) throws PomeloException {
        return notify(route, message == null ? null : message.toString());
    }

    public int notify(String route, String message) throws PomeloException {
        Logger.log(this, "Notify route: " + route + ".");
        return sendMessage(0, route, message);
    }

    /// Listen for server notifications

    public void listen(String route, MessageHandler notificHandler) {
        Logger.log(this, "Listening route: " + route + ".");
        // The same handler may be added twice for a route and is then called twice per message.
        List<MessageHandler> listeners = listenersCallbackMap.get(route);
        if (listeners == null) {
            listeners = new LinkedList<>();
            listenersCallbackMap.put(route, listeners);
        }
        listeners.add(notificHandler);
    }

    public void stopListening(String route) {
        Logger.log(this, "Stopped listening route: " + route + ".");
        // Drops every listener on the route at once.
        listenersCallbackMap.remove(route);
    }

    /// Helpers

    private int sendMessage(int id, String route, String message) throws PomeloException {
        byte[] msgPayload = encodeMessage(id, route, message);
        sendPackage(PomeloPackage.Type.DATA, msgPayload);
        // Returns the id passed in, so notifications return 0.
        return id;
    }

    private void sendPackage(PomeloPackage.Type type, byte[] body) {
        // WebSocketClient.send throws WebsocketNotConnectedException when the socket is not open,
        // which the heartbeat task catches.
        this.send(PomeloPackage.encode(type, body));
    }

    private PomeloMessage decodeMessage(byte[] msg) throws PomeloException {
        // Decode message
        PomeloMessage message = PomeloMessage.decode(msg);
        int id = message.getId();
        // The route is removed as it is read, so only the first response for an id has its route
        // restored; for example request(route "a.b") with id 5 stores {5: "a.b"}, and the reply
        // with id 5 gets route "a.b".
        if (id > 0 && routeMap.containsKey(id)) {
            String route = routeMap.remove(id);
            if (route == null) {
                // containsKey was true, so a null value here means the request was stored with a
                // null route.
                throw new PomeloException("Message route cannot be null.");
            }
            message.setRoute(route);
        }
        // Decompose message body
        message.setBody(deComposeBody(message));
        return message;
    }

    private byte[] encodeMessage(int id, String route, String message) throws PomeloException {
        // Check type of message: 0 for requests, 1 for notifications
        int msgType = id > 0? 0 : 1;

        // Encode message body
        byte[] msg = protobuf.canEncode(route) ?
                protobuf.encode(route, message) : PomeloPackage.strencode(message);

        // Check compress data
        int compressRoute = 0;
        // Routes known to the handshake dictionary are sent as the value handshake.getRoute
        // returns for them, with compressRoute set to 1.
        if (handshake.hasRoute(route)) {
            route = handshake.getRoute(route);
            compressRoute = 1;
        }

        return PomeloMessage.encode(id, msgType, compressRoute, route, msg);
    }

    private byte[] deComposeBody(PomeloMessage message) throws PomeloException {
        // Get original route
        String route = message.getRoute();
        // The local route takes the expanded value, and that value is what the
        // protobuf lookup below uses.
        if (message.getCompressRoute() > 0) {
            route = handshake.getRoute(route);
            message.setRoute(route);
        }

        // Decode message body
        String pkgbody = protobuf.canDecode(route) ?
                protobuf.decode(route, message.getBody()) : PomeloPackage.strdecode(message.getBody());
        // String.getBytes uses the platform default charset.
        return pkgbody.getBytes();
    }

    /// Responsiveness timer methods

    private void socketResponded() {
        if (responsivenessState == ResponsivenessState.NOT_RESPONDING) {
            responsivenessState = ResponsivenessState.RECOVERING;
        }
        else if (responsivenessState == ResponsivenessState.RECOVERING) {
            responsivenessState = ResponsivenessState.RESPONDING;
            onResponded();
        }
        // The pending responsiveness timeout is cancelled on every received package, whatever the
        // state.
        cancelResponsivenessTimeout();
    }

    private void socketNotResponding() {
        // Notification happens only on the edge from RESPONDING; a timeout during RECOVERING drops
        // back to NOT_RESPONDING without notifying.
        boolean doNotifyOnChange = (responsivenessState == ResponsivenessState.RESPONDING);
        responsivenessState = ResponsivenessState.NOT_RESPONDING;
        if (doNotifyOnChange) {
            onNotResponding();
        }
    }

    private void cancelResponsivenessTimeout() {
        if (this.responsivenessTimeoutTimer != null) {
            this.responsivenessTimeoutTimer.cancel();
        }
    }

    private void scheduleResponsivenessTimeout() {
        cancelResponsivenessTimeout();
        // Each schedule creates a new Timer with its own thread after cancelling the old one.
        this.responsivenessTimeoutTimer = new Timer();
        try {
            this.responsivenessTimeoutTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Set state of socket as not responding.
                    socketNotResponding();
                }
            }, handshake.getResponsivenessTimeout());
        }
        catch (IllegalArgumentException e) {
            // Timer.schedule rejects a negative delay with IllegalArgumentException.
            Logger.log(this, "Responsiveness timer with negative timeout.");
        }
        catch (IllegalStateException e) {
            Logger.log(this, "Responsiveness timer already cancelled.");
        }
    }

    /// Heartbeat timer methods

    private void cancelHeartbeatTimeout() {
        if (heartbeatTimeoutTimer != null) {
            heartbeatTimeoutTimer.cancel();
        }
    }

    private void scheduleHeartbeatTimeout() {
        // Close connection when heartbeat was not received in schedule.
        cancelHeartbeatTimeout();
        heartbeatTimeoutTimer = new Timer();
        // This timeout is cancelled only when the next heartbeat send replaces it or the
        // connection closes; if it fires, it reports an error and closes the client.
        heartbeatTimeoutTimer.schedule(new TimerTask() {
            public void run() {
                Logger.log(this, "Heartbeat timed out.");
                onError(new PomeloException("Heartbeat timed out."));
                close();
            }
        }, handshake.getHeartbeatTimeout());
    }

    private void cancelHeartbeat() {
        if (heartbeatTimer != null) {
            heartbeatTimer.cancel();
        }
    }

    private void scheduleHeartbeat() {
        cancelHeartbeat();
        heartbeatTimer = new Timer();
        heartbeatTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    // Only send heartbeat requests when connection is open.
                    if (isConnected()) {
                        // Each heartbeat sent arms both timeouts. Any packet received cancels only
                        // the responsiveness one, so it is armed before a quick answer can come.
                        scheduleResponsivenessTimeout();
                        sendPackage(PomeloPackage.Type.HEARTBEAT, null);
                        scheduleHeartbeatTimeout();
                    }
                } catch (WebsocketNotConnectedException e) {
                    Logger.warn(this, "Tried to send heartbeat with connection closed.");
                }
            }
        }, handshake.getHeartbeatInterval());
    }
}
