/*
 * Wraps a Paho MqttClient and runs connect, subscribe, publish and disconnect as tasks on one
 * background thread, so they run in the order they were called. Each task reports success or
 * failure to an MqttCallbackListener. Paho's own callbacks for lost connections, arriving messages
 * and completed deliveries go to the same listener. connect replaces any previous client.
 * disconnect shuts the executor down after its task, and the next call creates a new executor.
 */
package com.dorrevo.bikerace.multiplayer.rooms.chat;

import com.eldatec.libs.core.ServerSettings;
import android.content.Context;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;

import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

public class MqttRoomClient {

	private Context context;
	private String userName;
	private String password;

	private ExecutorService executor;
	private MqttCallbackListener listener;
	private MqttClient client;

	/**
	 * Paho invokes these on its own threads, not on the executor.
	 */
	private MqttCallback callback = new MqttCallback() {
		@Override
		public void connectionLost(Throwable throwable) {
			if (listener != null) {
				listener.onConnectionLost(throwable);
				throwable.printStackTrace();
			}
		}

		@Override
		public void messageArrived(String topic, MqttMessage mqttMessage) throws Exception {
			if (listener != null) {
				// Decodes with the platform default charset, which matches the getBytes call in
				// publish.
				listener.onMessageArrived(topic, new String(mqttMessage.getPayload()));
			}
		}

		@Override
		public void deliveryComplete(IMqttDeliveryToken iMqttDeliveryToken) {
			if (listener != null) {
				try {
					// Passes the delivered message text and its first topic; any failure is only
					// logged.
					listener.onDeliveryComplete(iMqttDeliveryToken.getMessage().toString(), iMqttDeliveryToken.getTopics()[0]);
				} catch (Exception e) {
					AnalyticsTracker.getInstance().logError(e);
				}
			}
		}
	};

	public MqttRoomClient(Context context, String userName, String password, MqttCallbackListener listener) {
		this.context = context;
		this.userName = userName;
		this.password = password;
		this.listener = listener;
	}

	public void connect() {
		execute(new Runnable() {
			@Override
			public void run() {
				try {

					if (client != null) {
						try {
							if (client.isConnected()) {
								client.disconnect();
							}
							client.close();
						} catch (Exception closeException) {
						}
					}
					MemoryPersistence persistence = new MemoryPersistence();
					String serverUri = ServerSettings.get("chat", "ssl://chat-server.example:8883");
					client = new MqttClient(serverUri, userName, persistence);

					MqttConnectOptions connOpts = new MqttConnectOptions();
					// Without a clean session, the broker keeps this client id's subscriptions and
					// queued QoS 2 messages across reconnects.
					connOpts.setCleanSession(false);
					connOpts.setUserName(userName);
					connOpts.setPassword(password.toCharArray());

					client.setCallback(callback);

					// TLS only for an ssl:// broker; a plain tcp:// broker (the local one) takes none.
					if (serverUri.startsWith("ssl://")) {
						connOpts.setSocketFactory(createSocketFactory());
					}
					client.connect(connOpts);
					if (listener != null) {
						listener.onConnected();
					}
				} catch (Exception e) {
					AnalyticsTracker.getInstance().logError(e);
					if (listener != null) {
						listener.onConnectionError(e);
					}
				} catch (Error error) {
					AnalyticsTracker.getInstance().logError(error);
					if (listener != null) {
						listener.onConnectionError(new RuntimeException());
					}
				}
			}
		});
	}

	public void disconnect() {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					client.disconnect();
					client = null;
				} catch (Exception e) {
				}
			}
		});
		synchronized (this) {
			// shutdown lets queued tasks, including this disconnect, finish but rejects new ones
			// until execute builds a new executor.
			executor.shutdown();
		}
	}

	public boolean isConnected() {
		if (client != null) {
			return client.isConnected();
		}
		return false;
	}

	public void subscribe(final String topic) {
		execute(new Runnable() {
			@Override
			public void run() {
				try {
					// QoS 2 asks for exactly-once delivery. If no client exists yet, the exception
					// is reported as a subscribe error.
					client.subscribe(topic, 2);

					if (listener != null) {
						listener.onSubscribed(topic);
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onSubscribeError(e, topic);
					}
				}
			}
		});
	}

	public void publish(final String message, final String topic) {
		execute(new Runnable() {
			// The flag belongs to this task instance, so a second pass that is still disconnected
			// throws and reports a publish error.
			private boolean retried;

			@Override
			public void run() {
				try {
					// While disconnected, this queues a connect and then queues this same task
					// again, once. On the single thread, the retry runs after that connect attempt.
					if (client.isConnected()) {
						client.publish(topic, message.getBytes(), 2, false);
					} else if (!retried) {
						retried = true;
						connect();
						execute(this);
					} else {
						throw new IllegalStateException("Not connected");
					}
				} catch (Exception e) {
					if (listener != null) {
						listener.onPublishError(e, message, topic);
					}
				}
			}
		});
	}

	/**
	 * Synchronized with disconnect's shutdown, so a task is not submitted while the executor is
	 * being replaced; rejected submissions are swallowed.
	 */
	private synchronized void execute(final Runnable task) {
		ensureExecutor();
		try {
			executor.execute(task);
		} catch (Exception executorException) {
			if (BuildFlags.isDebug()) {
				executorException.printStackTrace();
			}
		}
	}

	private void ensureExecutor() {
		if (executor == null || executor.isShutdown()) {
			executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
				public Thread newThread(Runnable r) {
					Thread thr = new Thread(r);
					// One step below normal priority, so chat work yields to the game threads.
					thr.setPriority(Thread.NORM_PRIORITY - 1);
					return thr;
				}
			});
		}
	}

	private SSLSocketFactory createSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		// Null key managers mean the client presents no certificate of its own.
		SSLContext sc = SSLContext.getInstance("TLS");
		// Default trust managers validate the server certificate chain
		sc.init(null, null, null);
		return sc.getSocketFactory();
	}

}
