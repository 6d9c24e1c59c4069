/*
 * Sends one verification request per call and maps the HTTP outcome onto a Result whose code
 * starts as KEEP_TRYING, so every path that does not set it, such as an exception, a 5xx or an
 * unknown status word, stays retryable. Only a status below 400 with "valid" fills the signature,
 * timestamp and expiry fields.
 */
package com.eldatec.libs.billing.google;

import com.eldatec.libs.core.Logger;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The receipt server's client: POSTs the purchase as JSON to the address and reads
 * {"status": "valid"|"invalid", "signature", "timestamp", "expire_time_sec"}. A network error, a 5xx
 * or an unreadable answer means KEEP_TRYING (the verifier retries); a 4xx or "invalid" is final.
 */
public class TfgReceiptVerifierServer implements ReceiptVerifierServer {
    /**
     * Applied to both connect and read, so a stalled server ends in KEEP_TRYING after at most 15
     * seconds per phase.
     */
    private static final int TIMEOUT_MS = 15000;

    @Override
    public Result verify(String serverAddress, JSONObject json) {
        Result result = new Result();
        result.code = ResultCode.KEEP_TRYING;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(serverAddress).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.toString().getBytes("UTF-8"));
            // The body is written and closed before getResponseCode, which then sends the request
            // and waits for the answer.
            out.close();

            int status = connection.getResponseCode();
            // For example, 503 keeps KEEP_TRYING, 404 becomes FAILURE, and 200 with
            // {"status":"pending"} stays KEEP_TRYING.
            if (status >= 500) {
                return result;
            }
            if (status >= 400) {
                result.code = ResultCode.FAILURE;
                return result;
            }
            JSONObject answer = new JSONObject(read(connection.getInputStream()));
            String verdict = answer.optString("status");
            if ("valid".equals(verdict)) {
                result.code = ResultCode.SUCCESS;
                // A missing signature or timestamp becomes null; a missing expiry becomes 0, and
                // the value is in seconds.
                result.signature = answer.optString("signature", null);
                result.timestamp = answer.optString("timestamp", null);
                result.subscriptionExpireTimestampSec = answer.optLong("expire_time_sec", 0L);
            } else if ("invalid".equals(verdict)) {
                result.code = ResultCode.FAILURE;
            }
        } catch (Exception e) {
            Logger.warn(this, "Receipt server unreachable", e);
        } finally {
            // Runs on every path, the early returns included.
            if (connection != null) {
                connection.disconnect();
            }
        }
        return result;
    }

    /**
     * Reads in 4 KB chunks until the stream reports its end, then decodes the whole body as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
