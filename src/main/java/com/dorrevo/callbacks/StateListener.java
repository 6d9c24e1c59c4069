/*
 * Listener with a result method taking two flags, and a finish method.
 */
package com.dorrevo.callbacks;

public interface StateListener
{
	abstract void onResult(boolean isLoggedIn, boolean shouldRetry);

	abstract void onFinished();
}
