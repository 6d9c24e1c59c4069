// Stand-in for the AWS token-vending-machine sample's com.amazon.aws.tvmclient.AmazonClientManager:
// hands out the DynamoDB and SQS clients. No sign-in and no credentials: the clients are the local
// stand-ins (items and queues kept on this machine).
package com.amazon.aws.tvmclient;

import com.amazonaws.services.dynamodb.AmazonDynamoDBClient;
import com.amazonaws.services.sqs.AmazonSQSClient;

public class AmazonClientManager {
    private AmazonDynamoDBClient ddb;
    private AmazonSQSClient sqs;

    public AmazonClientManager() {
    }

    public synchronized AmazonDynamoDBClient ddb() {
        if (ddb == null) {
            ddb = new AmazonDynamoDBClient();
        }
        return ddb;
    }

    public synchronized AmazonSQSClient sqs() {
        if (sqs == null) {
            sqs = new AmazonSQSClient();
        }
        return sqs;
    }
}
