/*
 * Events that MqttRoomClient reports to its owner: results of its queued connect, subscribe and
 * publish tasks, plus forwarded MQTT callbacks for lost connections, arriving messages and
 * completed deliveries.
 */
package com.dorrevo.bikerace.multiplayer.rooms.chat;

public interface MqttCallbackListener {

	void onConnected();
	void onConnectionError(Exception exception);
	void onSubscribeError(Exception exception, String topic);
	void onPublishError(Exception exception, String message, String topic);
	void onSubscribed(String topic);
	void onMessageArrived(String topic, String message);
	void onConnectionLost(Throwable throwable);
	void onDeliveryComplete(String message, String topic);
}
