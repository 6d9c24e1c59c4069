/*
 * Manages the duel server connection in two stages and reports its state to registered lobby
 * listeners. Construction registers this client with DuelManager and opens a gate connection. When
 * that handshake succeeds, gateHandler sends the app's version details, and a 200 reply closes the
 * gate client and opens a new connection to the returned host and port with entryHandler.
 * entryHandler then requests entry and, on reply, marks the connection ready, publishes it as
 * DuelManager's session and initialises the lobby. An abnormal close schedules a fresh gate
 * connection one second later while autoReconnect is true, and responsiveness changes are relayed
 * as connection problems or restorations.
 */
package com.dorrevo.bikerace.duel.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.eldatec.libs.pomelo.client.CloseHandler;
import com.eldatec.libs.pomelo.client.ConnectionHandler;
import com.eldatec.libs.pomelo.client.ErrorHandler;
import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.client.PomeloClient;
import com.eldatec.libs.pomelo.client.ResponsivenessHandler;
import com.eldatec.libs.pomelo.exception.PomeloException;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.PomeloConnection;
import com.dorrevo.bikerace.duel.ghost.DuelMatchClient;
import com.dorrevo.bikerace.duel.views.DuelActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DuelClient {

    private Handler mainHandler;
	public PomeloConnection connection;
    public boolean autoReconnect;
    private Context context;

	private ArrayList<DuelLobby.DuelEventListener> listeners;

	public DuelClient(String server, int port, Context ctx){
        context = ctx;
        // Created with no Looper argument, so it binds to the constructing thread's Looper and the
        // reconnect runnable runs on that thread; the constructor must run on a thread that has a
        // Looper.
        mainHandler = new Handler();
        DuelManager.getInstance().matchStore = this;
		// The handler fields are instance initializers, which run before the constructor body, so
		// they are already non-null when passed here.
		connection = new PomeloConnection(server, port,ctx, gateHandler, errorHandler, closeHandler, responsivenessHandler);
        DuelManager.getInstance().session = connection;
		listeners = new ArrayList<DuelLobby.DuelEventListener>();
        autoReconnect = true;
	}

	public void connect(){
        connection.disconnect();
	}

	ConnectionHandler gateHandler = new ConnectionHandler() {
		@Override
		public void onSuccess(final PomeloClient client) {

			Log.d("DUEL","on gate handshake success!");

			try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

                String appVersion = pInfo.versionName;
                String buildNumber = "" + pInfo.versionCode;
                String packageName = pInfo.packageName;


				JSONObject gateRequest = new JSONObject();


                gateRequest.put("apiVersion", "1.3.0");
                gateRequest.put("buildNumber",buildNumber);
                gateRequest.put("appIdentifier",packageName);
                gateRequest.put("appVersion",appVersion);

				client.request("gate.gateHandler.queryEntry", gateRequest.toString(), new MessageHandler() {
					@Override
					public void onMessage(PomeloMessage pomeloMessage) {

						try {
							JSONObject response = pomeloMessage.getBodyJson();

							int code = response.getInt("code");
							// 200 carries the connector address; 421 becomes onAppOutdated, and
							// any other code becomes onMaintenance, so an unlisted code such as
							// 500 is reported as maintenance.
							if (code == 200){
								String host = response.getString("host");
								String port = response.getString("port");

								// The connection field is replaced next, but DuelManager's session
								// keeps pointing at the gate connection until the entry reply
								// arrives.
								client.close();

								connection = new PomeloConnection(host, Integer.parseInt(port), context, entryHandler, errorHandler, closeHandler, responsivenessHandler);

							} else if (code == 421){
                                notifyUpdateRequired();
							} else {
                                notifyGateError();
							}
						} catch (JSONException e){
							Log.e("DUEL", e.getMessage(), e);
						}
					}
				});
			} catch (JSONException e){
				Log.e("DUEL", e.getMessage(), e);
			} catch (PomeloException e){
				Log.e("DUEL", e.getMessage(), e);
			} catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
		}
	};

	ConnectionHandler entryHandler = new ConnectionHandler() {
		@Override
		public void onSuccess(PomeloClient client) {

			try {
				client.request("connector.entryHandler.entry", "{}", new MessageHandler() {
					@Override
					public void onMessage(PomeloMessage pomeloMessage) {

						Log.d("DUEL", pomeloMessage.toString());

						// Any reply to the entry request counts as success; its body is only
						// logged, with no code check.
						connection.setReady(true);
						DuelManager.getInstance().session = connection;
                        DuelManager.getInstance().getLobby().init(context);
                        notifyConnected();
                    }
				});
			} catch (PomeloException e){
				Log.e("DUEL", e.getMessage(), e);
			}
		}

	};

	CloseHandler closeHandler = new CloseHandler() {
        @Override
        public void onClose(int code, String reason, boolean remote) {
            Log.d("DUEL", "onClose");
            // A close with code 1000 leaves listeners unnotified and schedules no reconnect; any
            // other code does both, the reconnect only while autoReconnect is true.
            if (code != 1000){
                notifyDisconnected();
                if (autoReconnect) {
                    reconnectAfterDelay();
                }
            }
        }
    };

	ResponsivenessHandler responsivenessHandler = new ResponsivenessHandler() {
		@Override
		public void onNotResponding() {
            Log.d("DUEL","not responding");
			notifyDisconnected();
		}

		@Override
		public void onResponded() {
			Log.d("DUEL", "responded");
			notifyConnected();
		}
	};

	ErrorHandler errorHandler = new ErrorHandler() {
		@Override
		public void onError(Exception e) {
            // Every connection error is forwarded as a timeout to the active match client, if one
            // exists; lobby listeners hear nothing.
            DuelMatchClient matchClient = DuelManager.getInstance().matchClient;
            if (matchClient != null){
                matchClient.onTimeout();
            }
		}
	};

    public void notifyUpdateRequired() {
        // This loop and the ones in notifyGateError and notifyConnected iterate the live list, so
        // a listener must not add or remove listeners from inside these callbacks, or the iterator
        // throws ConcurrentModificationException.
        for (DuelLobby.DuelEventListener listener : listeners) {
            listener.onAppOutdated();
        }
    }
    public void notifyGateError() {
        for (DuelLobby.DuelEventListener listener : listeners) {
            listener.onMaintenance();
        }
    }

    public void notifyConnected() {
        for (DuelLobby.DuelEventListener listener : listeners) {
            listener.onConnectionStabilized();
        }
    }

    public synchronized void notifyDisconnected() {
        // Iterates a snapshot so listeners may remove themselves during the callback; an exception
        // from one listener is logged and skips the listeners after it.
        List<DuelLobby.DuelEventListener> copy = new ArrayList<DuelLobby.DuelEventListener>(listeners);
        try {
            for (int i=0; i<copy.size(); i++) {
                copy.get(i).onConnectionProblem();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addListener(DuelLobby.DuelEventListener listener) {
        listeners.add(listener);
    }

    public boolean removeListener(DuelLobby.DuelEventListener listener) {
        return listeners.remove(listener);
    }

    public void clearListeners() {
        listeners.clear();
    }

    private DuelClient(){

    }
    private void reconnectAfterDelay() {
        // Runs after 1000 ms on the handler's thread and always returns to the gate at the fixed
        // address and port 3114, not to the last connector host.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connection = new PomeloConnection(DuelActivity.SERVER_ADDRESS, 3114, context, gateHandler, errorHandler, closeHandler, responsivenessHandler);
            }
        }, 1000);

    }

}
