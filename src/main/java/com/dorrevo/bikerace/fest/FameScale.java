/*
 * Keeps a table of the fame each level needs, loaded from the fest fame-scale endpoint.
 * loadFameScale issues a cached GET through the ApiClient. A fresh response is parsed into a new
 * array, while a cached answer leaves the current array in place and still reports success.
 * getFameAt and getLevelCount read whatever table the last successful parse stored, which is empty
 * until one has happened.
 */
package com.dorrevo.bikerace.fest;

import com.dorrevo.bikerace.BuildFlags;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FameScale {

    private ApiClient api;
    /**
     * Starts empty, so getLevelCount gives 0 and getFameAt gives -1 until a load succeeds;
     * parseFameScale replaces the whole array and never edits it in place.
     */
    private int[] fameScale = new int[0];

    FameScale(ApiClient apiClient) {
        this.api = apiClient;
    }

    /**
     * Returns -1 for a negative or too-large index; for example, with levels 0 to 3 loaded,
     * getFameAt(4) and getFameAt(-1) both return -1.
     */
    public int getFameAt(int index) {
        if (this.fameScale != null) {
            if (index >= 0 && index < this.fameScale.length) {
                return this.fameScale[index];
            }
        }

        return -1;
    }

    public int getLevelCount() {
        return fameScale.length;
    }

    public interface FameScaleListener {
        void onSuccess();
        void onFailure();
    }

    public void loadFameScale(final FameScaleListener listener) {

        // 1000*60*10 is 600,000 ms, the same ten-minute value that FestMachine.fetchNews passes as
        // its cache ttl.
        this.api.get(
                FestEndpoints.FameScaleEndpoints.path(),
                1000 * 60 * 10,
                200,
                new ApiCallback() {

                    @Override
                    public void onResponse(String content) {
                        try {
                            // A parse error lands in the catch and is reported as onFailure, and
                            // the previous table survives because fameScale is assigned only at
                            // the end of parsing.
                            parseFameScale(content);
                            if (listener != null) listener.onSuccess();
                        } catch (Exception ex) {
                            if (BuildFlags.isDebug()) ex.printStackTrace();
                            if (listener != null) listener.onFailure();
                        }
                    }

                    @Override
                    public void onCached() {
                        // Nothing is re-parsed here, so success rests on the table kept from an
                        // earlier fresh response.
                        try {
                            if (listener != null) listener.onSuccess();
                        } catch (Exception ex) {
                            if (BuildFlags.isDebug()) ex.printStackTrace();
                            if (listener != null) listener.onFailure();
                        }
                    }

                    @Override
                    public void onError(int code, String body, String msg) {
                        if (listener != null) listener.onFailure();
                    }

                    @Override
                    public void onException(Throwable t) {
                        if (listener != null) listener.onFailure();
                    }
                },
                this
        );
    }

    /**
     * Expects a body shaped like {"fame_scale":{"reference":{"1":100,"2":250}}}, which gives the
     * table [0, 100, 250].
     */
    private void parseFameScale(String content) throws JSONException {
        JSONObject fame = new JSONObject(content);
        JSONObject scale = fame.getJSONObject("fame_scale");
        JSONObject reference = scale.getJSONObject("reference");

        JSONArray names = reference.names();

        // keys are level numbers; level 0 needs no fame
        int[] fScale = new int[names.length() + 1];
        fScale[0] = 0;
        for (int index = 0; index < names.length(); index++) {
            String key = names.getString(index);
            // Assumes the keys are exactly 1..N in some order, since N keys give N+1 slots; a key
            // above N throws ArrayIndexOutOfBoundsException, a non-numeric key throws
            // NumberFormatException, and either one fails the load. The (int) cast narrows the
            // long value.
            fScale[Integer.parseInt(key)] = (int)reference.getLong(key);
        }

        // The new array is published only after the loop has finished, so readers never see a
        // half-filled table.
        fameScale = fScale;
    }
}
