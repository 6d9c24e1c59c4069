/*
 * Client for one duel match over a Pomelo connection. The constructor subscribes to the server's
 * onMatchFinished and onMatchTimeout pushes and registers itself with DuelManager's match store.
 * Requests sent through sendRequest are kept by id until answered, so they can be resent after a
 * leave and a successful continue. A finish or timeout notifies the MatchListeners, then
 * clearState unsubscribes and drops the push handlers, and the client cannot report again.
 */
package com.dorrevo.bikerace.duel.ghost;

import android.os.Handler;
import android.os.Looper;

import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.PomeloConnection;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.model.LevelId;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DuelMatchClient implements DuelLobby.DuelEventListener
{
    private PomeloConnection pomeloClient;
    private DuelMatch matchInfo;

    private HashMap<Integer, MessageHandler> pendingRequests;
    /**
     * Envelopes by request id, removed when the server replies; the ones still here are replayed
     * by resendPending.
     */
    private HashMap<Integer, JSONObject> sentRequests;

    /**
     * Request id counter; the first id sent is 1.
     */
    private int requestId;
    private ArrayList<MatchListener> listeners;
    /**
     * Non-null while a leave timeout is pending; the reply to requestContinue cancels the timeout
     * and clears this field.
     */
    private Handler timeoutHandler;
    /**
     * Set only by a continue reply with code 200; until then resendPending sends nothing.
     */
    private boolean continued;

    private final int requestTimeoutMs = 5000;

    /**
     * DuelManager must be initialised and matchStore set, because both are used here.
     */
    public DuelMatchClient(PomeloConnection pomeloClient, DuelMatch matchInfo)
    {
        this.pomeloClient = pomeloClient;
        this.matchInfo = matchInfo;
        this.pendingRequests = new HashMap<Integer, MessageHandler>();
        this.sentRequests = new HashMap<Integer, JSONObject>();
        this.listeners = new ArrayList<MatchListener>();
        this.requestId = 0;
        this.continued = false;

        pomeloClient.addListener("onMatchFinished", finishedHandler);
        pomeloClient.addListener("onMatchTimeout", timeoutMessageHandler);
        DuelManager.getInstance();
        DuelManager.matchStore.addListener(this);
    }

    /**
     * Undoes each registration the constructor made.
     */
    private void unsubscribe()
    {
        pomeloClient.removeListener("onMatchFinished");
        pomeloClient.removeListener("onMatchTimeout");
        DuelManager.getInstance();
        DuelManager.matchStore.removeListener(this);
    }

    /**
     * A listener that is already registered is not added again.
     */
    public void addListener(MatchListener listener)
    {
        synchronized(listeners)
        {
            if(!listeners.contains(listener))
            {
                listeners.add(listener);
            }
        }
    }

    public boolean removeListener(MatchListener listener)
    {
        synchronized(listeners)
        {
            return listeners.remove(listener);
        }
    }

    /**
     * Reads finalTime, opponentTime, trophiesEarned, coinsEarned and the playerLeague id and bonus
     * from the push body, and the rest from the match info. A missing or mistyped key throws
     * JSONException before any listener hears of the result, and clearState is then skipped as
     * well.
     */
    MessageHandler finishedHandler = new MessageHandler()
    {
        public void onMessage(PomeloMessage rs)
        {
            try
            {
                JSONObject body = rs.getBodyJson();

                // Iterates a copy, so listeners and the later clearState can change the list
                // without disturbing the loop.
                final List<MatchListener> replicatedListeners = new ArrayList<MatchListener>(listeners);

                LevelId arena = matchInfo.getArena();
                String playerOneName = matchInfo.getPlayerOneName();
                String playerOneAvatarUrl = matchInfo.getPlayerOneAvatarUrl();
                int playerOneWins = matchInfo.getPlayerOneWins();
                float finalTime = (float) body.getDouble("finalTime");
                String playerTwoAvatarUrl = matchInfo.getPlayerTwoAvatarUrl();
                String playerTwoUserId = matchInfo.getPlayerTwoUserId();
                int playerTwoWins = matchInfo.getPlayerTwoWins();
                float opponentTime = (float) body.getDouble("opponentTime");
                int trophiesEarned = body.getInt("trophiesEarned");
                int coinsEarned = body.getInt("coinsEarned");
                int leagueId = body.getJSONObject("playerLeague").getInt("id");
                int leagueBonus = body.getJSONObject("playerLeague").getInt("bonus");

                // Arguments go by position into MatchResult's constructor; bonus, room size and
                // room id come from the match info.
                MatchResult result = new MatchResult(arena, playerOneName, playerOneAvatarUrl, playerOneWins, finalTime, playerTwoAvatarUrl, playerTwoUserId, playerTwoWins, opponentTime, trophiesEarned, coinsEarned, leagueId, leagueBonus, matchInfo.getBonus(), matchInfo.getRoomSize(), matchInfo.getMatchId());

                for(MatchListener listener : replicatedListeners)
                {
                    listener.onMatchFinished(result);
                }

                clearState();
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Passes the server's timeoutTime to each listener while holding the list lock; unlike the
     * finish push, it does not clear the client.
     */
    MessageHandler timeoutMessageHandler = new MessageHandler()
    {
        public void onMessage(PomeloMessage msg)
        {
            try
            {
                JSONObject body = msg.getBodyJson();

                synchronized(listeners)
                {
                    for(MatchListener listener : listeners)
                    {
                        listener.onTimeoutTime(body.getDouble("timeoutTime"));
                    }
                }
            }
            catch(JSONException e)
            {
                e.printStackTrace();
            }
        }
    };

    /**
     * Wraps params in an envelope: content carries the message, request id and messageRoute, next
     * to player two's name, player one's user id and the match id, and the result is sent on
     * route. Example: the third call sends reqId 3 and keeps the envelope under 3 until the reply
     * arrives.
     */
    public void sendRequest(String messageRoute, String route, JSONObject params, MessageHandler handler)
    {
        requestId++;

        JSONObject json = new JSONObject();

        JSONObject attr = new JSONObject();
        JSONObject content = new JSONObject();

        try
        {
            content.put("message", params);
            content.put("reqId", requestId);
            content.put("route", messageRoute);
            attr.put("content", content);
            attr.put("tuid", matchInfo.getPlayerTwoName());
            attr.put("uid", matchInfo.getPlayerOneUserId());
            attr.put("roomId", matchInfo.getMatchId());
            json.put("route", route);
            json.put("params", attr);
        }
        catch(Exception e)
        {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "DuelEndMatch->sendTCPOnRoute", e);
        }

        // Stored before sending, so resendPending can replay it if no reply arrives.
        sentRequests.put(requestId, json);

        pomeloClient.sendRequest(route, attr, new MessageHandler()
        {
            // Captured when the handler is created, so later calls that increase requestId do not
            // change which entry this reply removes.
            final int id = requestId;
            @Override
            public void onMessage(PomeloMessage msg)
            {
                sentRequests.remove(id);
            }
        });
    }

    /**
     * The timeout starts only once; a second call while it is pending does not restart it. All
     * matchStore listeners are cleared when the timeout fires.
     */
    @Override
    public void onMatchLeft()
    {
        if(timeoutHandler == null)
        {
            timeoutHandler = new Handler(Looper.getMainLooper());

            timeoutHandler.postDelayed(new Runnable()
            {
                public void run()
                {
                    onTimeout();
                    DuelManager.getInstance();
                    DuelManager.matchStore.clearListeners();
                }
            }, requestTimeoutMs);
        }
    }

    /**
     * Asks the server to resume this player in the room. The reply first cancels the pending leave
     * timeout and clears timeoutHandler, so a later leave can start a new one. Code 200 marks the
     * match continued and replays unanswered requests, and any other code ends the match through
     * onTimeout.
     */
    @Override
    public void requestContinue()
    {
        JSONObject json = new JSONObject();

        try
        {
            json.put("uid", matchInfo.getPlayerOneUserId());
            json.put("roomId", matchInfo.getMatchId());

            pomeloClient.sendRequest("game.gameHandler.continue", json, new MessageHandler()
            {
                @Override
                public void onMessage(PomeloMessage msg)
                {
                    timeoutHandler.removeCallbacksAndMessages(null);
                    timeoutHandler = null;

                    if(msg != null)
                    {
                        try
                        {
                            JSONObject body = msg.getBodyJson();

                            if(body.has("code") && body.getInt("code") == 200)
                            {
                                continued = true;

                                resendPending();
                            }
                            else
                            {
                                onTimeout();
                            }
                        }
                        catch(JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
            });
        }
        catch(JSONException e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume()
    {
    }

    @Override
    public void onDestroy()
    {
    }

    /**
     * Replays each stored envelope on its own route with its stored params, and each reply removes
     * its entry. Requests answered before the leave are already gone from the map.
     */
    public void resendPending()
    {
        for(final int currentId : sentRequests.keySet())
        {
            JSONObject obj = sentRequests.get(currentId);

            if(continued)
            {
                try
                {
                    pomeloClient.sendRequest(obj.getString("route"), obj.getJSONObject("params"), new MessageHandler()
                    {
                        @Override
                        public void onMessage(PomeloMessage msg)
                        {
                            sentRequests.remove(currentId);
                        }
                    });
                }
                catch(JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Tells each listener, through a copy of the list, that the match timed out, then calls
     * clearState. Its unsubscribe also detaches from the match store, so that happens even with no
     * listeners.
     */
    public void onTimeout()
    {
        synchronized(listeners)
        {
            for(MatchListener listener : new ArrayList<MatchListener>(listeners))
            {
                DuelManager.getInstance();
                DuelManager.matchStore.removeListener(this);
                listener.onTimedOut();
            }

            clearState();
        }
    }

    /**
     * Afterwards the push handlers are null and the listener list is empty.
     */
    public void clearState()
    {
        synchronized(listeners)
        {
            unsubscribe();
            listeners.clear();
        }

        this.timeoutMessageHandler = null;
        this.finishedHandler = null;
    }
}
