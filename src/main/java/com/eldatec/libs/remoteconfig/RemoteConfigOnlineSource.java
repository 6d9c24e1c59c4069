/*
 * Fetches the remote config payload over HTTP on a background thread and hands it to a listener on
 * the main thread. retrieve() wraps the caller's listener in one that posts each callback through
 * the main-looper handler, then starts a Downloader thread. The thread builds the request URL,
 * opens a connection and reads the whole body through downloadFile. It reports success or error to
 * the listener and then sends a monitoring event with the elapsed time, the payload size and the
 * HTTP status or error message.
 */
package com.eldatec.libs.remoteconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.core.Logger;
import com.eldatec.libs.monitoring.Monitoring;
import com.eldatec.libs.monitoring.MonitoringEventSender;
import com.eldatec.libs.secnet.TFGSecureUrlConnection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

public class RemoteConfigOnlineSource implements RemoteConfigSource {

	private MonitoringEventSender monitor;

	/**
	 * Replaced on each retrieve() call; each Downloader copies it when constructed, so every
	 * thread reports to the wrapper built in its own call.
	 */
	private RemoteConfigSource.Listener listener;

	private Handler mainHandler;

	private Context context;

	private Map<String, String> additionalUrlParams;

    private boolean debug;

	RemoteConfigOnlineSource(Context context, Map<String, String> additionalUrlParams, boolean debug) {
		this.context = context;
		this.additionalUrlParams = additionalUrlParams;
		// Bound to the main looper, so posted callbacks run on the main thread even though the
		// download runs on a worker thread.
		mainHandler = new Handler(Looper.getMainLooper());
        this.debug = debug;
		monitor = Monitoring.getInstance().createSender("RemoteConfig.Download", "3.0.4", null);
	}

	@Override
	public void retrieve(final RemoteConfigSource.Listener givenListener) {
		// The wrapper re-posts both callbacks, so givenListener is never invoked on the download
		// thread.
		listener = new RemoteConfigSource.Listener() {
			@Override
			public void onSuccess(final String jsonConfig) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						givenListener.onSuccess(jsonConfig);
					}
				});
			}

			@Override
			public void onError(final Exception exception) {
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						givenListener.onError(exception);
					}
				});
			}
		};
		// This must follow the assignment above, because Downloader's field initializer reads the
		// listener while the thread object is being constructed.
		new Downloader().start();
	}

	private class Downloader extends Thread {

		// Taken when the thread is created, so a later retrieve() cannot redirect this result.
		private final RemoteConfigSource.Listener listener = RemoteConfigOnlineSource.this.listener;

		@Override
		public void run() {
			Logger.log(this, "Downloading remote config from server");
			long downloadTime = 0;
			try {
				String urlString = RemoteConfigUrl.get(context, additionalUrlParams, debug);
				Logger.log(this, "Using URL: %s", urlString);
                long beforeDownloadTime = System.currentTimeMillis();
                URLConnection connection;
                // In debug the plain JDK connection is used. Otherwise the secured factory is
                // used; it returns null on key or TLS setup errors, and the setConnectTimeout call
                // then throws a NullPointerException that the catch below turns into onError.
                if (debug) {
                    connection = new URL(urlString).openConnection();
                } else {
                    connection = TFGSecureUrlConnection.getSecureURLConnection(context, urlString);
                }
				// The connect timeout is 10 s and the read timeout is 30 s; exceeding either
				// throws and ends in the error path.
				connection.setConnectTimeout(10000);
				connection.setReadTimeout(30000);
				byte[] payload = downloadFile((HttpURLConnection)connection);
                // The status is read only after the body, and it only picks the event name. Codes
                // 500 to 599 give "Failed" and any other code gives "Success", while the payload
                // reaches onSuccess in both cases.
                int statusCode = ((HttpURLConnection) connection).getResponseCode();
				downloadTime = System.currentTimeMillis() - beforeDownloadTime;
				Logger.log(this, "Payload downloaded successfully");
				// Decodes with the platform default charset.
				listener.onSuccess(new String(payload));
                if (statusCode >= 500 && statusCode < 600) {
                    sendMonitoringDownloadEvent("Failed", downloadTime, payload.length, "statusCode", Integer.toString(statusCode));
                } else {
                    sendMonitoringDownloadEvent("Success", downloadTime, payload.length, "statusCode", Integer.toString(statusCode));
                }
			} catch (Exception exception) {
				// Problems while fetching remote config.
				Logger.warn(this, "Problems while fetching payload", exception);
				listener.onError(exception);
				// downloadTime is still 0 when the failure happens before the timing step. The
				// file size is sent as -1 to mark that there is no payload.
				sendMonitoringDownloadEvent("Error", downloadTime, -1, "error", exception.getMessage());
			}
		}
	}

	/**
	 * Each event carries duration and fileSize plus one extra pair, which is statusCode on the
	 * success path and error on the failure path.
	 */
	private void sendMonitoringDownloadEvent(String eventName, long downloadTime, int fileSize, String monitorAdditionalParamName,
	                                         String monitorAdditionalParamValue) {
		Map<String, String> monitorParams = new HashMap<String, String>();
		monitorParams.put("duration", Long.toString(downloadTime));
		monitorParams.put("fileSize", Integer.toString(fileSize));
		monitorParams.put(monitorAdditionalParamName, monitorAdditionalParamValue);
		monitor.send(eventName, monitorParams);
	}

	private byte[] downloadFile(HttpURLConnection connection) throws IOException {
		byte[] buffer;
        // The header is set before getContentLength, because that call connects and request
        // properties cannot be changed once a connection is open.
        connection.setRequestProperty("Authorization", RemoteConfigUrl.getAuthProperty(debug));
		int contentSize = connection.getContentLength();
		// getContentLength gives -1 when the length is unknown, so the buffer then starts at 8192
		// bytes instead of the exact size.
		ByteArrayOutputStream os = new ByteArrayOutputStream(contentSize > 0 ? contentSize : 8192);
		BufferedOutputStream bos = new BufferedOutputStream(os);
		try {
			buffer = new byte[1024];
			BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
			int readBytes = -1;
			while ((readBytes = in.read(buffer)) >= 0) {
				bos.write(buffer, 0, readBytes);
			}
			// The flush is needed because BufferedOutputStream keeps up to its buffer size in
			// memory; without it, toByteArray could miss the tail of the body.
			bos.flush();
		} finally {
			// Disconnects whether the read succeeded or threw, and the IOException still
			// propagates to the caller.
			connection.disconnect();
		}
		return os.toByteArray();
	}
}
