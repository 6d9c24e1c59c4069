// Stand-in for the AWS SDK com.amazonaws.services.sqs.model.SendMessageRequest.
package com.amazonaws.services.sqs.model;

/**
 * Lacks the SDK's delaySeconds and message attributes.
 */
public class SendMessageRequest {
    private String queueUrl;
    private String messageBody;

    public SendMessageRequest() {
    }

    public SendMessageRequest(String queueUrl, String messageBody) {
        this.queueUrl = queueUrl;
        this.messageBody = messageBody;
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public void setQueueUrl(String queueUrl) {
        this.queueUrl = queueUrl;
    }

    public String getMessageBody() {
        return messageBody;
    }

    public void setMessageBody(String messageBody) {
        this.messageBody = messageBody;
    }
}
