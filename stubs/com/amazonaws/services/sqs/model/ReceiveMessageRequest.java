// Stand-in for the AWS SDK com.amazonaws.services.sqs.model.ReceiveMessageRequest.
package com.amazonaws.services.sqs.model;

/**
 * Lacks the SDK's visibility-timeout and wait-time settings.
 */
public class ReceiveMessageRequest {
    private String queueUrl;
    private Integer maxNumberOfMessages = 1;

    public ReceiveMessageRequest(String queueUrl) {
        this.queueUrl = queueUrl;
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public Integer getMaxNumberOfMessages() {
        return maxNumberOfMessages;
    }

    public void setMaxNumberOfMessages(Integer maxNumberOfMessages) {
        this.maxNumberOfMessages = maxNumberOfMessages;
    }
}
