// Stand-in for the AWS SDK's com.amazonaws.AmazonServiceException (the service refused a call).
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {
    public AmazonServiceException(String message) {
        super(message);
    }
}
