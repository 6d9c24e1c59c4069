/*
 * Help-desk gear built on HSZendeskGear. It sends new tickets with app, device and player details
 * attached, finds the player's open tickets with a search query, and restores the user's name and
 * email from a ticket's audits. Knowledge-base sections and articles are served from a local
 * repository instead of the network. Proxy URL and credentials are read from the SupportManager's
 * current config each time they are needed. Ticket creation runs on a plain thread and article
 * loading on an AsyncTask, while the search and user requests go through the caller's Volley queue
 * with a 30-second timeout.
 */
package com.eldatec.libs.support.provider.top;

import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melnerix.helpstack.gears.HSZendeskGear;
import com.melnerix.helpstack.logic.HSSource;
import com.melnerix.helpstack.logic.OnFetchedArraySuccessListener;
import com.melnerix.helpstack.logic.OnNewTicketFetchedSuccessListener;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSTicket;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;
import com.eldatec.libs.analytics.AnalyticsInfo;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.support.SupportManager;
import com.eldatec.libs.support.SupportMetaDataProvider;
import com.eldatec.libs.support.repository.KnowledgeBaseRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HSTopGear extends HSZendeskGear {

    /**
     * Shared Gson instance, used only to turn the metadata map into a pretty-printed JSON string.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private final KnowledgeBaseRepository repository;
    private final SupportManager supportManager;
    private final PlayerInfo playerInfo;

    /**
     * The superclass receives the proxy URL, user and key as they are at construction. The getters
     * below return the current config values instead, so later remote changes are visible through
     * them.
     */
    public HSTopGear(SupportManager supportManager, KnowledgeBaseRepository repository, PlayerInfo playerInfo) {
        super(supportManager.getConfig().getProxyUrl(),
                supportManager.getConfig().getProxyUser(),
                supportManager.getConfig().getProxyKey());

        this.supportManager = supportManager;
        this.repository = repository;
        this.playerInfo = playerInfo;
    }

    /**
     * Assembles the ticket's custom fields from analytics info, install and advertising
     * identifiers, billing state, app metadata and the player id; it runs on the worker thread
     * started by createNewTicket.
     */
    private JSONObject buildCustomFields(String lastSectionSeen, String lastArticleSeen) {
        final AnalyticsManager analyticsManager = supportManager.getAnalyticsManager();
        String version = analyticsManager.getInfo(AnalyticsInfo.VERSION);
        String build = analyticsManager.getInfo(AnalyticsInfo.BUILD_NUMBER);
        // With version 2.1 and build 40 this gives 2.1 (40); the locale below likewise joins
        // language en and region US as en-US.
        String appVersion = String.format(Locale.US, "%s (%s)", version, build);
        String language = analyticsManager.getInfo(AnalyticsInfo.LANGUAGE_CODE);
        String region = analyticsManager.getInfo(AnalyticsInfo.REGION_CODE);
        String locale = String.format(Locale.US, "%s-%s", language, region);

        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put("bundleId",       supportManager.getContext().getPackageName());
        fields.put("appVersion",     appVersion);
        fields.put("OS",             "Android");
        fields.put("deviceModel",    analyticsManager.getInfo(AnalyticsInfo.DEVICE_MODEL));
        fields.put("fiu",            AnalyticsInfoRetriever.getFirstInstallId(supportManager.getContext()));
        fields.put("adid",           AnalyticsInfoRetriever.getAdvertisingId(supportManager.getContext()));
        fields.put("locale",         locale);
        fields.put("systemVersion",  analyticsManager.getInfo(AnalyticsInfo.SYSTEM_VERSION));
        fields.put("activationDate", AnalyticsInfoRetriever.getActivationDate(supportManager.getContext()));
        fields.put("FAQSection",     lastSectionSeen);
        fields.put("FAQArticle",     lastArticleSeen);

        BillingManager billingManager = supportManager.getBillingManager();
        // isPayingUser is sent only when a BillingManager was supplied to the builder; otherwise
        // the key is absent from the fields.
        if (billingManager != null) {
            fields.put("isPayingUser", billingManager.isPayingUser() ? "true" : "false");
        }

        SupportMetaDataProvider metaDataProvider = supportManager.getMetaDataProvider();
        // The provider fills the map in place, and the result is stored as one JSON string, not as
        // a nested object.
        if (metaDataProvider != null) {
            HashMap<String, Object> metadata = new HashMap<String, Object>();
            metaDataProvider.onTicketExtraDataRequested(metadata);
            fields.put("metadata", GSON.toJson(metadata));
        }

        String playerId = playerInfo.getId();
        // A null player id is sent as an empty string so the field is always present.
        fields.put("playerId", playerId == null ? "" : playerId);

        return new JSONObject(fields);
    }

    @Override
    public void createNewTicket(final String cancelTag, final HSUser user, final String subject, final String message,
                                final String lastSectionSeen, final String lastArticleSeen, final HSUploadAttachment[] attachments,
                                final RequestQueue requestQueue, final OnNewTicketFetchedSuccessListener successListener,
                                final Response.ErrorListener errorListener) {

        // The fields are built on a new thread and then passed to the inherited overload that
        // takes them. This method returns before either happens, so results arrive only through
        // the listeners.
        new Thread(new Runnable() {

            @Override
            public void run() {
                createNewTicket(cancelTag, user, subject, message, attachments, requestQueue, successListener, errorListener,
                        buildCustomFields(lastSectionSeen, lastArticleSeen));
            }

        }).start();
    }

    @Override
    public void fetchKBArticle(String cancelTag, HSKBItem item, RequestQueue requestQueue, OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
        // Articles come from the local repository rather than the network, so cancelTag and
        // requestQueue are not used.
        new FetchArticlesTask(successListener, errorListener).execute(item);
    }

    @Override
    public void fetchAllTicketsFromRemote(final OnFetchedArraySuccessListener callback, final RequestQueue requestQueue,
                                          final String email, final HSCachedTicket cachedTicket) {
        String aDeviceID = AnalyticsInfoRetriever.getFirstInstallId(supportManager.getContext());
        // The fieldvalue term matches the first-install id that buildCustomFields sends as fiu,
        // and each cached ticket id is excluded. Example: with install id D and cached tickets 12
        // and 15, the query becomes type:ticket -status:closed fieldvalue:D -12 -15, plus
        // requester:<email> when an email is known.
        StringBuilder searchQuery = new StringBuilder("type:ticket -status:closed");
        searchQuery.append(" fieldvalue:").append(aDeviceID);

        HSTicket[] allTickets = cachedTicket.getTickets();
        for (HSTicket aTicket : allTickets) {
            searchQuery.append(" -").append(aTicket.getTicketId());
        }

        // Without an email the search is not narrowed by requester, and the user's details are
        // recovered from the first cached ticket, if there is one.
        if (email != null) {
            searchQuery.append(" requester:").append(email);
        } else if (allTickets.length > 0) {
            recoverUserUsingTicketId(allTickets[0].getTicketId(), requestQueue);
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("query", searchQuery.toString());
        String urlPath = "search.json";
        String urlReqAppend = getApiUrl().concat(urlPath);
        urlReqAppend = addParamsToUrl(urlReqAppend, params);

        // The listener's onResponse is overridden, so the wrapped success and error listeners are
        // not used for the result; parsed tickets go straight to callback.
        ZendeskJsonObjectRequest ticketRequest = new ZendeskJsonObjectRequest(
                "FETCH_TICKETS", urlReqAppend,
                new ZendeskArrayBaseListener<JSONObject>(new OnFetchedArraySuccessListener() {
                    @Override
                    public void onSuccess(Object[] object) {
                        Log.d("", "");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("", "");
                    }
                }) {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray results = response.getJSONArray("results");
                            // Each search result becomes an HSTicket holding only id, subject and
                            // a single-line description.
                            ArrayList<HSTicket> rTickets = new ArrayList<HSTicket>();
                            for (int i = 0; i < results.length(); i++) {
                                String ticketId = results.getJSONObject(i).getString("id");
                                String subject = results.getJSONObject(i).getString("subject");
                                String description = results.getJSONObject(i).getString("description").replace("\n", " ");

                                HSTicket aTicket = HSTicket.createATicket(ticketId,
                                        subject,
                                        description);
                                rTickets.add(aTicket);
                            }
                            callback.onSuccess(rTickets.toArray());

                            // The cache is read again after the callback, and the user is
                            // recovered from its first ticket when no email was given. This is in
                            // addition to the request made before the search was sent.
                            HSTicket[] cachedTickets = HSSource.getInstance(supportManager.getContext()).getCachedTicket().getTickets();
                            if (cachedTickets.length > 0 && email == null) {
                                recoverUserUsingTicketId(cachedTickets[0].getTicketId(), requestQueue);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorListener.onErrorResponse(new VolleyError("Parsing failed when running a search"));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("", "");
            }
        });
        ticketRequest.addCredential(getUsername(), getPassword());
        ticketRequest.setTag("FETCH_TICKETS");
        // Volley retry policy: 30-second timeout, up to two retries, and backoff multiplier 1 so
        // the timeout does not grow between attempts.
        ticketRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 2, 1));
        requestQueue.add(ticketRequest);
    }

    /**
     * Fetches a ticket's audits with the users included, picks the end-user entries and saves each
     * as the cached user through HSSource; nothing is returned to the caller.
     */
    private void recoverUserUsingTicketId(final String ticketId, final RequestQueue requestQueue) {
        String urlAppend = "tickets/" + ticketId + "/audits.json";
        Map<String, String> params = new HashMap<String, String>();
        params.put("include", "users");
        String urlReqAppend = getApiUrl().concat(urlAppend);
        urlReqAppend = addParamsToUrl(urlReqAppend, params);

        ZendeskJsonObjectRequest userRequest = new ZendeskJsonObjectRequest(
                "FETCH_USER",
                urlReqAppend,
                new ZendeskArrayBaseListener<JSONObject>(new OnFetchedArraySuccessListener() {
                    @Override
                    public void onSuccess(Object[] object) {
                        Log.d("", "");
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        Log.d("", "");
                    }
                }) {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray results = response.getJSONArray("users");

                            for (int i = 0; i < results.length(); i++) {
                                String userRole = results.getJSONObject(i).getString("role");
                                // Only entries with the end-user role are saved; other roles in
                                // the audit are ignored.
                                if ("end-user".equals(userRole)) {

                                    String email = results.getJSONObject(i).getString("email");
                                    String name = results.getJSONObject(i).getString("name");

                                    String fName = "";
                                    String lName = "";
                                    // A one-word name gives the same word for first and last name,
                                    // and with three words the middle one is dropped. An empty
                                    // name splits into one empty string, so both parts stay empty.
                                    if (name != null && name.split(" ").length > 0) {
                                        String[] names = name.split(" ");
                                        fName = names[0];
                                        lName = names[names.length - 1];

                                    }
                                    HSUser aUser = HSUser.createNewUserWithDetails(fName, lName, email);

                                    // Cache this user via the Property Save function in the HSSource
                                    HSSource.getInstance(supportManager.getContext()).doSaveNewUserPropertiesForGearInCache(aUser);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            errorListener.onErrorResponse(new VolleyError("Parsing failed when running a search"));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.d("", "");
            }
        });
        userRequest.addCredential(getUsername(), getPassword());
        userRequest.setTag("FETCH_USER");
        userRequest.setRetryPolicy(new DefaultRetryPolicy(30 * 1000, 2, 1));
        requestQueue.add(userRequest);
    }

    /**
     * These three read the current config on every call, so values set through SupportManager or a
     * remote update are used by the next request's credentials.
     */
    String getInstanceUrl() {
        return supportManager.getConfig().getProxyUrl();
    }

    String getUsername() {
        return supportManager.getConfig().getProxyUser();
    }

    String getPassword() {
        return supportManager.getConfig().getProxyKey();
    }

    /**
     * Loads knowledge-base items off the main thread: top-level sections when no item is given,
     * otherwise the articles of the given section. The result or the captured exception is
     * delivered in onPostExecute.
     */
    private class FetchArticlesTask extends AsyncTask<HSKBItem, Void, HSKBItem[]> {

        private final OnFetchedArraySuccessListener successListener;
        private final Response.ErrorListener errorListener;

        /**
         * Set by doInBackground on failure and read in onPostExecute, which AsyncTask runs after
         * it, so no extra synchronisation is used.
         */
        private Exception error;

        private FetchArticlesTask(OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener) {
            this.successListener = successListener;
            this.errorListener = errorListener;
        }

        @Override
        protected HSKBItem[] doInBackground(HSKBItem... params) {
            try {
                String sectionId = null;
                if (params != null && params.length > 0 && params[0] != null) {
                    sectionId = params[0].getId();
                }

                // If there is no item to start from articles, then load the first level section.
                if (sectionId == null) {
                    JSONObject sections = repository.getSections();

                    List<HSKBItem> result = new ArrayList<HSKBItem>(sections.length());
                    JSONArray sectionKeys = sections.names();
                    // names() returns null for an empty object, which the loop condition handles
                    // by producing an empty array.
                    for (int i = 0 ; sectionKeys != null && i < sectionKeys.length(); i++) {
                        String id = sectionKeys.get(i).toString();
                        Object section = sections.get(id);

                        // Skip entries that are not section objects.
                        if (section instanceof JSONObject) {
                            result.add(HSKBItem.createForSection(id, ((JSONObject) section).getString("name")));
                        }
                    }

                    return result.toArray(new HSKBItem[result.size()]);
                } else {
                    JSONObject articles = repository.getArticles(sectionId);

                    // The array is sized by the entry count, and every entry must be an object
                    // with name and content; otherwise getJSONObject or getString throws and the
                    // whole load fails.
                    HSKBItem[] result = new HSKBItem[articles.length()];
                    JSONArray articleKeys = articles.names();
                    for (int i = 0 ; i < articleKeys.length(); i++) {
                        String id = articleKeys.get(i).toString();
                        JSONObject articleObj =  articles.getJSONObject(id);

                        result[i] = HSKBItem.createForArticle(id, articleObj.getString("name"),
                                articleObj.getString("content"));
                    }

                    return result;
                }
            } catch (Exception e) {
                error = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(HSKBItem[] result) {
            // Runs on the main thread. The success listener gets the items, or the error listener
            // gets the captured exception wrapped in a VolleyError.
            if (result != null) {
                successListener.onSuccess(result);
            } else if (error != null) {
                errorListener.onErrorResponse(new VolleyError(error));
            }
        }
    }
}
