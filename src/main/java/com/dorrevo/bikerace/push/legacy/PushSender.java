/*
 * Sends a push request for a friend by posting a JSON message to an SQS queue. Both public methods
 * put the text, friend id, friend name and type name under keys from PushConfig and add the type
 * ordinal as nested data. They then hand everything to enqueue, which builds and sends the body on
 * a new background thread. The caller gets no result, and send errors are only printed when debug
 * logging is on.
 */
package com.dorrevo.bikerace.push.legacy;

import com.amazonaws.services.sqs.model.SendMessageRequest;
import com.dorrevo.bikerace.push.PushType;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSender {
    public static void send(String message, String friendId, String friendName, PushType type, com.amazonaws.services.sqs.AmazonSQSClient sqsClient) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(PushConfig.getMessageKey(), message);
        attributes.put(PushConfig.getFriendIdKey(), friendId);
        attributes.put(PushConfig.getFriendNameKey(), friendName);
        attributes.put(PushConfig.getTypeKey(), PushConfig.getTypeName(type));

        Map<String, Object> extras = new HashMap<>();
        // A null type leaves the data map empty; otherwise it holds the ordinal, e.g. 2 for
        // CHALLENGE, which PushType.fromOrdinal maps back.
        if (type != null) {
            extras.put(PushConfig.getTypeOrdinalKey(), type.ordinal());
        }

        enqueue(PushConfig.getQueueUrl(), attributes, extras, sqsClient);

        // Logged right after the thread starts, so this line may print before the message has
        // actually been sent.
        if(PushConfig.isDebugLogging()) {
            System.out.println("Sending push: friendName=" + friendName  + ", friendId=" + friendId + ", type=" + type);
        }
    }

    /**
     * Same as send, plus the extra string under its own key.
     */
    public static void sendWithExtra(String message, String friendId, String friendName, PushType type, String extra, com.amazonaws.services.sqs.AmazonSQSClient sqsClient) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put(PushConfig.getMessageKey(), message);
        attributes.put(PushConfig.getFriendIdKey(), friendId);
        attributes.put(PushConfig.getFriendNameKey(), friendName);
        attributes.put(PushConfig.getTypeKey(), PushConfig.getTypeName(type));
        attributes.put(PushConfig.getExtraKey(), extra);

        Map<String, Object> extras = new HashMap<>();
        if (type != null) {
            extras.put(PushConfig.getTypeOrdinalKey(), type.ordinal());
        }

        enqueue(PushConfig.getQueueUrl(), attributes, extras, sqsClient);

        if(PushConfig.isDebugLogging()) {
            System.out.println("Sending push: friendName=" + friendName  + ", friendId=" + friendId + ", type=" + type);
        }
    }

    private static void enqueue(final String queueUrl, final Map<String, String> attributes, final Map<String, Object> extras, final com.amazonaws.services.sqs.AmazonSQSClient client) {
        // Each call starts its own thread, so messages sent close together may reach the queue in
        // any order.
        final Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    // Builds the JSON message body and sends it to the queue
                    JSONObject json = new JSONObject();
                    for (Map.Entry<String, String> entry : attributes.entrySet()) {
                        // With org.json a null value removes the key, so a null friend name or
                        // extra is left out of the body rather than sent as null.
                        json.put(entry.getKey(), entry.getValue());
                    }

                    JSONObject data = new JSONObject();
                    for (Map.Entry<String, Object> entry : extras.entrySet()) {
                        data.put(entry.getKey(), entry.getValue());
                    }

                    // The data object is added only when the type supplied an ordinal. For
                    // example, a CHALLENGE push yields the attributes plus a data object holding
                    // 2, while a null type sends only the attributes.
                    if (data != null && data.length() > 0) {
                        json.put(PushConfig.getDataKey(), data);
                    }

                    SendMessageRequest sendMessageRequest = new SendMessageRequest();
                    sendMessageRequest.setQueueUrl(queueUrl);
                    sendMessageRequest.setMessageBody(json.toString());

                    client.sendMessage(sendMessageRequest);
                } catch (JSONException e) {
                    if (PushConfig.isDebugLogging()) {
                        e.printStackTrace();
                    }
                } catch (com.amazonaws.AmazonServiceException e) {
                    if (PushConfig.isDebugLogging()) {
                        e.printStackTrace();
                    }
                } catch (com.amazonaws.AmazonClientException e) {
                    if (PushConfig.isDebugLogging()) {
                        e.printStackTrace();
                    }
                }
            }
        };
        thread.start();
    }
}
