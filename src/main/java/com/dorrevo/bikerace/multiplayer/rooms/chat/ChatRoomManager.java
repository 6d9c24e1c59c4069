/*
 * Singleton that runs one chat room session at a time. joinRoom builds an MqttRoomClient and
 * connects; the connect callback subscribes to the room topic. Arriving messages go into a list
 * capped at the 20 newest, which is saved per room in SharedPreferences and passed on to message
 * listeners. State listeners hear about joins, connection problems, disconnects and leaving. init
 * must run before getInstance, and joinRoom before postMessage. Callbacks arrive on background
 * threads, so the message list is locked during changes and the listener lists are copy-on-write.
 */
package com.dorrevo.bikerace.multiplayer.rooms.chat;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.multiplayer.ChatConfig;
import com.dorrevo.engine.geometry.GeometryUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;

public class ChatRoomManager {
	private static volatile ChatRoomManager instance;

	private Context context;
	private MqttRoomClient roomClient;
	private List<RoomStateListener> stateListeners;
	private List<MessageListener> messageListeners;

	/**
	 * Keys the MQTT topic, the client id and the preference keys, so each room keeps its own
	 * history and count.
	 */
	private String roomName;

	/**
	 * Null before the first join and after leaveRoom; each join replaces it.
	 */
	private List<ChatMessage> messages;

	/**
	 * Count of received messages, capped at maxMessages, saved per room and zeroed by
	 * resetMessageCount.
	 */
	private int messageCount;

	private final int maxMessages = 20;

	/**
	 * Runs on the client's worker or MQTT threads, never the caller's.
	 */
	private MqttCallbackListener clientListener = new MqttCallbackListener() {
		@Override
		public void onConnected() {
			if (roomClient != null) {
				roomClient.subscribe(getTopic());
			}
		}

		@Override
		public void onConnectionError(Exception exception) {
			if (stateListeners != null) {
				for (RoomStateListener listener : stateListeners) {
					// Listeners always receive 0 as the delay.
					listener.onConnectionProblem(0);
				}
			}

			// Each error starts a new Timer that retries connect after 5 seconds, so repeated
			// failures keep retrying.
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (roomClient != null) {
						roomClient.connect();
					}
				}
			}, 5000);
		}

		@Override
		public void onSubscribeError(Exception exception, String topic) {
			// Only failures on the current room's topic notify listeners, but the retry always
			// subscribes to the current topic.
			if (stateListeners != null && topic.equals(getTopic())) {
				for (RoomStateListener listener : stateListeners) {
					listener.onConnectionProblem(0);
				}
			}

			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					if (roomClient != null) {
						roomClient.subscribe(getTopic());
					}
				}
			}, 5000);
		}

		@Override
		public void onPublishError(Exception exception, String message, String topic) {

		}

		@Override
		public void onSubscribed(String topic) {
			if (stateListeners != null && topic.equals(getTopic())) {
				for (RoomStateListener listener : stateListeners) {
					listener.onJoined();
				}
			}
		}

		@Override
		public void onMessageArrived(String topic, String message) {

			// The field is copied to a local first, so a leaveRoom that nulls it during this
			// callback cannot break the locked block.
			ChatMessage chatMessage = ChatMessage.fromJson(message);
			List<ChatMessage> messages = ChatRoomManager.this.messages;
			if (messages == null) {
				return;
			}
			synchronized (messages) {
				// Duplicates by id are skipped, so redelivery is neither stored nor counted twice.
				// With the count at 20, a new message keeps it at 20; when the list reaches 21
				// entries, index 0, the oldest, is dropped.
				if (!messages.contains(chatMessage)) {
					messages.add(chatMessage);
					messageCount++;
					messageCount = Math.min(messageCount, maxMessages);
					saveMessageCount();
				}
				if (messages.size() > maxMessages) {
					messages.remove(0);
				}
			}
			// The full list is rewritten after every arrival, duplicates included.
			saveMessages();

			// The list is updated for any topic, but listeners are told only about the current
			// room's topic.
			if (topic.equals(getTopic())) {
				for (MessageListener listener : messageListeners) {
					listener.onMessageReceived(chatMessage, message);
				}
			}
		}

		@Override
		public void onConnectionLost(Throwable throwable) {
			// Reconnects at once; the client's connect closes the lost client before creating a
			// new one.
			if (roomClient != null) {
				roomClient.connect();
			}

			for (RoomStateListener listener : stateListeners) {
				listener.onDisconnected();
			}
		}

		@Override
		public void onDeliveryComplete(String message, String topic) {

			if (topic.equals(getTopic())) {
				for (MessageListener listener : messageListeners) {
					// The echoed JSON is parsed back, so the listener can receive null if parsing
					// fails.
					listener.onMessageSent(ChatMessage.fromJson(message), message);
				}
			}
		}
	};

	private ChatRoomManager(Context context) {
		this.context = context;
		this.stateListeners = new CopyOnWriteArrayList<>();
		this.messageListeners = new CopyOnWriteArrayList<>();
	}

	public static ChatRoomManager getInstance() {
		if (instance != null) {
			return instance;
		} else {
			throw new IllegalStateException("Call init() first!");
		}
	}

	/**
	 * Double-checked locking on the volatile field; later calls with another context are ignored.
	 */
	public static void init(Context context) {
		if (instance == null) {
			synchronized (ChatRoomManager.class) {
				if (instance == null) {
					instance = new ChatRoomManager(context);
				}
			}
		}
	}

	/**
	 * The old client's disconnect is queued on that client's own executor, so it does not wait for
	 * the new client. History and count are loaded from preferences before connecting.
	 */
	public void joinRoom(String roomName) {
		if (roomClient != null) {
			roomClient.disconnect();
		}
		this.roomName = roomName;
		this.messages = new ArrayList<>();
		messageCount = loadMessageCount();
		loadMessages();
		roomClient = new MqttRoomClient(context, buildClientId(), buildPassword(), clientListener);
		roomClient.connect();
	}

	public boolean isConnected() {
		if (roomClient != null) {
			return roomClient.isConnected();
		}
		return false;
	}

	/**
	 * Only checks whether the platform can create a TLSv1.2 context; the connection does not
	 * depend on it.
	 */
	public boolean isTlsSupported() {
		boolean supported = false;
		try {
			SSLContext.getInstance("TLSv1.2");
			supported = true;
		} catch (Exception exception) {
		}

		return supported;
	}

	/**
	 * Removing before adding means a listener that is registered again moves to the end instead of
	 * appearing twice.
	 */
	public void addStateListener(RoomStateListener listener) {
		if (stateListeners.contains(listener)) {
			stateListeners.remove(listener);
		}
		stateListeners.add(listener);
	}

	public void removeStateListener(RoomStateListener listener) {
		if (stateListeners.contains(listener)) {
			stateListeners.remove(listener);
		}
	}

	public void addMessageListener(MessageListener listener) {
		if (messageListeners != null) {
			if (messageListeners.contains(listener)) {
				messageListeners.remove(listener);
			}
			messageListeners.add(listener);
		}
	}

	public void removeMessageListener(MessageListener listener) {
		if (messageListeners != null) {
			if (messageListeners.contains(listener)) {
				messageListeners.remove(listener);
			}
		}
	}

	/**
	 * Requires a joined room; after leaveRoom, roomClient is null.
	 */
	public void postMessage(ChatMessage chatMessage) {
		roomClient.publish(chatMessage.toString(), getTopic());
	}

	/**
	 * Listeners get onLeft even when no room was joined.
	 */
	public void leaveRoom() {
		if (roomClient != null) {
			roomClient.disconnect();
		}
		roomClient = null;
		messages = null;

		for (RoomStateListener listener : stateListeners) {
			listener.onLeft();
		}
	}

	public List<ChatMessage> getMessages() {
		return messages;
	}

	/**
	 * The same string serves as the MQTT client id and as the user name, as "<userId>_<roomName>".
	 */
	private String buildClientId() {
		return String.format("%s_%s", ChatConfig.getInstance(this.context).getUserId(), roomName);
	}

	private String buildPassword() {
		return GameProgress.getInstance().getConfigString7();
	}

	/**
	 * For room "lobby" this gives "br/rooms/lobby/general".
	 */
	private String getTopic() {
		return String.format("br/rooms/%s/general", roomName);
	}

	public interface RoomStateListener {

		void onJoined();

		/**
		 * The manager always passes 0.
		 */
		void onConnectionProblem(int connectionDelay);

		void onDisconnected();

		void onLeft();
	}

	public interface MessageListener {
		void onMessageReceived(ChatMessage chatMessage, String rawMessage);

		void onMessageSent(ChatMessage chatMessage, String rawMessage);
	}

	private void saveMessageCount() {
		SharedPreferences pref = context.getSharedPreferences("com.tofreegames.bikerace.chatRoomManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		// The key includes the room name, so each room's count is stored separately.
		editor.putInt("MESSAGES_COUNT_" + roomName, messageCount);
		editor.apply();
		GeometryUtils.commitInBackground(pref);
	}

	private int loadMessageCount() {
		SharedPreferences pref = context.getSharedPreferences(
				"com.tofreegames.bikerace.chatRoomManager", Context.MODE_PRIVATE);
		return pref.getInt("MESSAGES_COUNT_" + roomName, 0);
	}

	public int getMessageCount() {
		return messageCount;
	}

	public void resetMessageCount() {
		messageCount = 0;
		saveMessageCount();
	}

	private void saveMessages() {
		JSONArray array = new JSONArray();
		List<ChatMessage> messages = this.messages;
		if (messages == null) {
			return;
		}

		synchronized (messages) {
			for (ChatMessage chatMessage : messages) {
				array.put(chatMessage.toString());
			}
		}

		SharedPreferences pref = context.getSharedPreferences("com.tofreegames.bikerace.chatRoomManager", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("MESSAGES_" + roomName, array.toString());
		editor.apply();
		GeometryUtils.commitInBackground(pref);
	}

	/**
	 * A missing entry defaults to an empty array. A parse error stops the loop and keeps the
	 * entries read so far.
	 */
	private void loadMessages() {
		try {
			SharedPreferences pref = context.getSharedPreferences("com.tofreegames.bikerace.chatRoomManager", Context.MODE_PRIVATE);
			String jsonString = pref.getString("MESSAGES_" + roomName, "[]");
			JSONArray jsonArray = new JSONArray(jsonString);
			this.messages = new ArrayList<>();
			for (int i = 0; i < jsonArray.length(); i++) {
				ChatMessage message = ChatMessage.fromJson(jsonArray.getString(i));
				this.messages.add(message);
			}
		} catch (Exception e) {

		}
	}
}
