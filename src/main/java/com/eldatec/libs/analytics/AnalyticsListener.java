package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * A listener that will be notified of the state of the analytics
 * 
 */
public class AnalyticsListener {

	/**
	 * Called when there is an event that wants to be sent, as soon as the call to send is done
	 * 
	 * This doesn't mean the event has been sent, just that it's going to be sent (otherwise, the event may be queued until
	 * the session is established)
	 * 
	 * @param eventName
	 *            The name of the event
	 * @param params
	 *            The parameters that are going to be sent
	 * @param once
	 *            Whether it is a once event or not
	 */
	public void onEventPosted(String eventName, Map<String, String> params, boolean once) {}

	/**
	 * Called when the session is started
	 */
	public void onSessionStarted() {}

	/**
	 * Called when the session is ended
	 */
	public void onSessionEnded() {}
}
