// Stand-in for the AWS SDK client com.amazonaws.services.sqs.AmazonSQSClient. No network: each queue
// (by its URL) is kept in the local store on this machine (com.amazonaws.local.LocalAwsStore).
// A received message stays hidden for VISIBILITY_MILLIS and comes back unless it is deleted.
package com.amazonaws.services.sqs;

import com.amazonaws.AmazonServiceException;
import com.amazonaws.local.LocalAwsStore;
import com.amazonaws.services.sqs.model.DeleteMessageRequest;
import com.amazonaws.services.sqs.model.Message;
import com.amazonaws.services.sqs.model.ReceiveMessageRequest;
import com.amazonaws.services.sqs.model.ReceiveMessageResult;
import com.amazonaws.services.sqs.model.SendMessageRequest;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class AmazonSQSClient {
    public static final long VISIBILITY_MILLIS = 30000L;

    public AmazonSQSClient() {
    }

    public void sendMessage(SendMessageRequest request) {
        if (request.getQueueUrl() == null || request.getMessageBody() == null) {
            throw new AmazonServiceException("queue url and message body are required");
        }
        final String body = request.getMessageBody();
        LocalAwsStore.update("sqs", request.getQueueUrl(), content -> {
            // value: {body, hidden-until millis}
            content.put(UUID.randomUUID().toString(), new String[]{body, "0"});
            return null;
        });
    }

    public ReceiveMessageResult receiveMessage(ReceiveMessageRequest request) {
        if (request.getQueueUrl() == null) {
            throw new AmazonServiceException("queue url is required");
        }
        // Clamps counts outside 1..10 (0 gives 1, 20 gives 10), where SQS rejects them instead.
        final int max = Math.max(1, Math.min(10, request.getMaxNumberOfMessages() == null ? 1 : request.getMaxNumberOfMessages()));
        List<Message> messages = LocalAwsStore.update("sqs", request.getQueueUrl(), content -> {
            List<Message> out = new ArrayList<>();
            long now = System.currentTimeMillis();
            for (Map.Entry<String, Serializable> e : content.entrySet()) {
                String[] m = (String[]) e.getValue();
                if (Long.parseLong(m[1]) <= now) {
                    // Fixed 30-second hide; no visibility timeout setting is read.
                    m[1] = Long.toString(now + VISIBILITY_MILLIS);
                    // The id serves as receipt handle and never changes between receives, unlike
                    // SQS, which issues new handles.
                    out.add(new Message(m[0], e.getKey()));
                    if (out.size() >= max) {
                        break;
                    }
                }
            }
            return out;
        });
        return new ReceiveMessageResult(messages);
    }

    public void deleteMessage(DeleteMessageRequest request) {
        final String handle = request.getReceiptHandle();
        LocalAwsStore.update("sqs", request.getQueueUrl(), content -> content.remove(handle));
    }
}
