// Stand-in for the AWS SDK com.amazonaws.services.sqs.model.DeleteMessageRequest.
package com.amazonaws.services.sqs.model;

public class DeleteMessageRequest {
    private final String queueUrl;
    private final String receiptHandle;

    public DeleteMessageRequest(String queueUrl, String receiptHandle) {
        this.queueUrl = queueUrl;
        this.receiptHandle = receiptHandle;
    }

    public String getQueueUrl() {
        return queueUrl;
    }

    public String getReceiptHandle() {
        return receiptHandle;
    }
}
