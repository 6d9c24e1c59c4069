// Stand-in for the Facebook SDK's com.facebook.GraphRequest: answered by the local Graph on this
// machine (LocalGraph), never by Facebook.
package com.facebook;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

public class GraphRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONArrayCallback {
        void onCompleted(JSONArray objects, GraphResponse response);
    }

    private final AccessToken token;
    private final String graphPath;
    private Bundle parameters;
    private final HttpMethod method;
    private final Callback callback;

    public GraphRequest(AccessToken token, String graphPath, Bundle parameters, HttpMethod method, Callback callback) {
        this.token = token;
        this.graphPath = graphPath;
        this.parameters = parameters == null ? new Bundle() : parameters;
        this.method = method == null ? HttpMethod.GET : method;
        this.callback = callback;
    }

    public static GraphRequest newMyFriendsRequest(AccessToken token, final GraphJSONArrayCallback callback) {
        return new GraphRequest(token, "me/friends", null, HttpMethod.GET, response -> {
            if (callback != null) {
                JSONObject json = response.getJSONObject();
                callback.onCompleted(json == null ? null : json.optJSONArray("data"), response);
            }
        });
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /**
     * Answers on the calling thread with no network use, whereas the real SDK call does network
     * work and so cannot run on Android's main thread.
     */
    public GraphResponse executeAndWait() {
        Object answer = LocalGraph.answer(token, graphPath, parameters, method);
        GraphResponse response = answer instanceof FacebookRequestError
                ? new GraphResponse(null, (FacebookRequestError) answer)
                : new GraphResponse((JSONObject) answer, null);
        if (callback != null) {
            callback.onCompleted(response);
        }
        return response;
    }
}
