// Stand-in for the AWS SDK com.amazonaws.services.sqs.model.Message.
package com.amazonaws.services.sqs.model;

/**
 * Lacks the SDK's messageId, MD5 and attributes.
 */
public class Message {
    private final String body;
    private final String receiptHandle;

    public Message(String body, String receiptHandle) {
        this.body = body;
        this.receiptHandle = receiptHandle;
    }

    public String getBody() {
        return body;
    }

    public String getReceiptHandle() {
        return receiptHandle;
    }
}
