package com.melnerix.helpstack.logic;

import android.content.Context;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.melnerix.helpstack.R;
import com.melnerix.helpstack.model.HSTicket;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Only one callback is held at a time. While none is set, events wait in a queue and are replayed
 * when one is added.
 */
public class TFGTicketMediator {

    /**
     Singleton Functions
     */

    private static TFGTicketMediator sInstance;

    private HSSource mGearSource;
    private Context mAppContext;
    private NewTicketCallback mCallback;

    private Queue<Event> mQueuedEvents = new LinkedList<Event>();

    public String getUserEmail() {
        if (mGearSource != null && mGearSource.getUser() != null) {
            return mGearSource.getUser().getEmail();
        }
        return null;
    }

    /**
     * A new callback replaces the last one. It must not be null while events are queued, since the
     * replay calls it directly.
     */
    public void addNewTicketCallback(NewTicketCallback callback) {
        this.mCallback = callback;

        // Send events that happened before the callback was added
        sendPastEvents();
    }

    public void removeNewTicketCallback() {
        this.mCallback = null;
    }

    /**
     Show to the user an aviso and broadcast to any callback the
     creation of a new ticket

     @param ticket The new ticket created.
     */
    public void broadcastNewTicketCreation(HSTicket ticket) {
        // The toast and the draft clearing happen whether or not a callback is set. Both need init
        // to have run first.
        Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.hs_issue_created_raised), Toast.LENGTH_LONG).show();
        mGearSource.clearTicketDraft();

        if (mCallback != null) {
            mCallback.onNewTicketCreation(ticket);
        }
        else {
            // The queue has no size limit and holds every event until addNewTicketCallback replays
            // it.
            mQueuedEvents.add(new Event(ticket));
        }
    }

    /**
     Show to the user an error message and broadcast to any callback the
     error caused by the failed creation of a new ticket
     */
    public void broadcastNewTicketFailure(VolleyError error) {
        Toast.makeText(mAppContext, mAppContext.getResources().getString(R.string.hs_error_reporting_issue), Toast.LENGTH_LONG).show();

        if (mCallback != null) {
            mCallback.onNewTicketCreationFailure(error);
        }
        else {
            mQueuedEvents.add(new Event(error));
        }
    }

    /**
     Notify to any callback that a new ticket was requested.
     */
    public void broadcastNewTicketRequest() {
        if (mCallback != null) {
            mCallback.onNewTicketRequest();
        }
        else {
            mQueuedEvents.add(new Event());
        }
    }

    private void sendPastEvents() {
        while (!mQueuedEvents.isEmpty()) {
            // Events replay in the order they were queued. Each is removed before delivery, so
            // none is sent twice.
            Event nxt = mQueuedEvents.remove();
            if (nxt.type == EventType.CREATION) {
                mCallback.onNewTicketCreation(nxt.ticket);
            }
            else if (nxt.type == EventType.REQUEST) {
                mCallback.onNewTicketRequest();
            }
            else {
                // FAILURE is the only other type the constructors set.
                mCallback.onNewTicketCreationFailure(nxt.error);
            }
        }
    }

    /**
     Callbacks to notify outsiders of the events that happen in the mediator.
     */
    public interface NewTicketCallback {
        public void onNewTicketRequest();
        public void onNewTicketCreation(HSTicket ticket);
        public void onNewTicketCreationFailure(VolleyError error);
    }

    /**
     * Each constructor fills one payload, or none for a request, and fixes the type that
     * sendPastEvents switches on.
     */
    private class Event {

        private HSTicket ticket;
        private VolleyError error;
        private EventType type;

        private Event(HSTicket ticket) {
            this.ticket = ticket;
            this.type = EventType.CREATION;
        }

        private Event(VolleyError error) {
            this.error = error;
            this.type = EventType.FAILURE;
        }

        private Event() {
            this.type = EventType.REQUEST;
        }
    }
    
    private enum EventType {
        REQUEST, CREATION, FAILURE
    }


    /**
     Singleton
     */

    public static void init(Context context, HSSource gearSource) {
        // Each call replaces the instance and drops any callback and queued events. getInstance
        // returns null until this runs.
        sInstance = new TFGTicketMediator();
        // Keeping the application context stops the singleton from holding on to a caller's
        // Activity.
        sInstance.mAppContext = context.getApplicationContext();
        sInstance.mGearSource = gearSource;
    }

    public static synchronized TFGTicketMediator getInstance() {
        return sInstance;
    }
}
