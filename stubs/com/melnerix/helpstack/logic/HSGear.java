// Stand-in for the missing parts of HelpStack (MIT, relocated here as com.melnerix.helpstack; not
// served by any registry): only the members the support library calls.
package com.melnerix.helpstack.logic;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.melnerix.helpstack.model.HSCachedTicket;
import com.melnerix.helpstack.model.HSKBItem;
import com.melnerix.helpstack.model.HSUploadAttachment;
import com.melnerix.helpstack.model.HSUser;

/** A help desk back end: the knowledge base and the tickets. */
public abstract class HSGear {

    public interface TicketsUpdateCallback {
        void onUpdateFinished(int newTicketReplies);
    }

    public abstract void createNewTicket(String cancelTag, HSUser user, String subject, String message,
                                         String lastSectionSeen, String lastArticleSeen, HSUploadAttachment[] attachments,
                                         RequestQueue requestQueue, OnNewTicketFetchedSuccessListener successListener,
                                         Response.ErrorListener errorListener);

    public abstract void fetchKBArticle(String cancelTag, HSKBItem item, RequestQueue requestQueue,
                                        OnFetchedArraySuccessListener successListener, Response.ErrorListener errorListener);

    public abstract void fetchAllTicketsFromRemote(OnFetchedArraySuccessListener callback, RequestQueue requestQueue,
                                                   String email, HSCachedTicket cachedTicket);

    public abstract void checkIfThereAreUpdatesOnTickets(TicketsUpdateCallback callback, RequestQueue requestQueue, String email);
}
