// Stand-in for the AWS SDK com.amazonaws.services.sqs.model.ReceiveMessageResult.
package com.amazonaws.services.sqs.model;

import java.util.List;

public class ReceiveMessageResult {
    private final List<Message> messages;

    public ReceiveMessageResult(List<Message> messages) {
        this.messages = messages;
    }

    public List<Message> getMessages() {
        return messages;
    }
}
