// Stand-in for the Facebook SDK's com.facebook.FacebookRequestError.
package com.facebook;

public class FacebookRequestError {
    private final int errorCode;
    private final int subErrorCode;

    public FacebookRequestError(int errorCode, int subErrorCode) {
        this.errorCode = errorCode;
        this.subErrorCode = subErrorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getSubErrorCode() {
        return subErrorCode;
    }
}
