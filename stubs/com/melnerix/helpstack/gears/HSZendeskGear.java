// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
// Talks to the help desk's ticket API (Zendesk's v2 routes, behind the game's proxy; a server
// stand-in on this machine): tickets.json, search.json. Attachments are not uploaded.
package com.melnerix.helpstack.gears;

import android.util.Base64;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.melnerix.helpstack.logic.HSGear;
import com.melnerix.helpstack.logic.OnFetchedArraySuccessListener;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HSZendeskGear extends HSGear {
    private String instanceUrl;
    private String user;
    private String password;

    public HSZendeskGear(String instanceUrl, String user, String password) {
        this.instanceUrl = instanceUrl;
        this.user = user;
        this.password = password;
    }

    public void setInstanceUrl(String instanceUrl) {
        this.instanceUrl = instanceUrl;
    }

    public void setUsername(String user) {
        this.user = user;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getApiUrl() {
        String base = instanceUrl == null ? "" : instanceUrl;
        return (base.endsWith("/") ? base : base + "/") + "api/v2/";
    }

    public String addParamsToUrl(String url, Map<String, String> params) {
        StringBuilder sb = new StringBuilder(url);
        boolean first = !url.contains("?");
        for (Map.Entry<String, String> e : params.entrySet()) {
            sb.append(first ? '?' : '&');
            first = false;
            try {
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException ex) {
                throw new IllegalStateException(ex);
            }
        }
        return sb.toString();
    }

    @Override
    public void createNewTicket(String cancelTag, HSUser user, String subject, String message, String lastSectionSeen,
                                String lastArticleSeen, HSUploadAttachment[] attachments, RequestQueue requestQueue,
                                OnNewTicketFetchedSuccessListener successListener, Response.ErrorListener errorListener) {
        createNewTicket(cancelTag, user, subject, message, attachments, requestQueue, successListener, errorListener, null);
    }

    public void createNewTicket(String cancelTag, final HSUser user, final String subject, final String message,
                                HSUploadAttachment[] attachments, RequestQueue requestQueue,
                                final OnNewTicketFetchedSuccessListener successListener,
                                final Response.ErrorListener errorListener, JSONObject customFields) {
        JSONObject body = new JSONObject();
        try {
            JSONObject ticket = new JSONObject();
            JSONObject requester = new JSONObject();
            requester.put("name", user != null ? user.getFullName() : "");
            requester.put("email", user != null ? user.getEmail() : "");
            ticket.put("requester", requester);
            ticket.put("subject", subject);
            ticket.put("comment", new JSONObject().put("body", message));
            if (customFields != null) {
                ticket.put("custom_fields", customFields);
            }
            body.put("ticket", ticket);
        } catch (JSONException e) {
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        ZendeskJsonObjectRequest request = new ZendeskJsonObjectRequest(Request.Method.POST, cancelTag, getApiUrl() + "tickets.json", body,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONObject t = response.optJSONObject("ticket");
                        if (t == null) {
                            errorListener.onErrorResponse(new VolleyError("No ticket in the answer"));
                            return;
                        }
                        successListener.onSuccess(user, HSTicket.createATicket(t.optString("id"), subject, message));
                    }
                }, errorListener);
        request.addCredential(this.user, password);
        requestQueue.add(request);
    }

    @Override
    public void fetchKBArticle(String cancelTag, HSKBItem item, RequestQueue requestQueue,
                               OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
        // Answers at once with an empty array and sends no request, unlike HelpStack's own Zendesk
        // gear, which fetches the sections and articles from the help center.
        successListener.onSuccess(new HSKBItem[0]);
    }

    @Override
    public void fetchAllTicketsFromRemote(final OnFetchedArraySuccessListener callback, RequestQueue requestQueue,
                                          String email, HSCachedTicket cachedTicket) {
        callback.onSuccess(cachedTicket != null ? cachedTicket.getTickets() : new HSTicket[0]);
    }

    /** Counts the player's tickets that the help desk has answered (updated after creation). */
    @Override
    public void checkIfThereAreUpdatesOnTickets(final TicketsUpdateCallback callback, RequestQueue requestQueue, String email) {
        Map<String, String> params = new HashMap<>();
        params.put("query", "type:ticket requester:" + email);
        ZendeskJsonObjectRequest request = new ZendeskJsonObjectRequest("TICKET_UPDATES", addParamsToUrl(getApiUrl() + "search.json", params),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        JSONArray results = response.optJSONArray("results");
                        int updated = 0;
                        for (int i = 0; results != null && i < results.length(); i++) {
                            JSONObject t = results.optJSONObject(i);
                            if (t != null && !t.optString("updated_at").equals(t.optString("created_at"))) {
                                updated++;
                            }
                        }
                        callback.onUpdateFinished(updated);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        callback.onUpdateFinished(0);
                    }
                });
        request.addCredential(user, password);
        requestQueue.add(request);
    }

    /** A JSON request to the help desk, with Basic credentials. */
    public class ZendeskJsonObjectRequest extends JsonObjectRequest {
        private final Map<String, String> headers = new HashMap<>();

        public ZendeskJsonObjectRequest(String tag, String url, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
            this(Request.Method.GET, tag, url, null, listener, errorListener);
        }

        ZendeskJsonObjectRequest(int method, String tag, String url, JSONObject body, Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener) {
            super(method, url, body, listener, errorListener);
            setTag(tag);
        }

        public void addCredential(String user, String password) {
            String auth = (user == null ? "" : user) + ":" + (password == null ? "" : password);
            headers.put("Authorization", "Basic " + Base64.encodeToString(auth.getBytes(), Base64.NO_WRAP));
        }

        @Override
        public Map<String, String> getHeaders() throws AuthFailureError {
            return headers;
        }
    }

    /** Hands an answer to a subclass; keeps the caller's error listener for it. */
    public abstract class ZendeskArrayBaseListener<T> implements Response.Listener<T> {
        protected final Response.ErrorListener errorListener;

        public ZendeskArrayBaseListener(OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
            this.errorListener = errorListener;
        }
    }
}
