/*
 * Runs one matchmaking search over a Pomelo connection and reports its outcome to a
 * MatchmakingListener. startSearch sends a findMatch request with the player's uid and app version
 * details, then registers handlers for the matchFound and onSearchTimeout routes. The request's
 * reply either passes a display time on or ends the search with an error. A matchFound message
 * builds a DuelMatch from the message and the lobby's player data, and a timeout reports code 300.
 * The matched and callbackDone flags are shared across these callbacks: once a match or timeout
 * arrives, later findMatch replies are ignored and cancelSearch no longer cancels.
 */
package com.dorrevo.bikerace.duel.net;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.eldatec.libs.pomelo.client.MessageHandler;
import com.eldatec.libs.pomelo.protocol.PomeloMessage;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.PomeloConnection;
import com.dorrevo.bikerace.duel.model.DuelMatch;
import com.dorrevo.bikerace.duel.model.LevelId;

import org.json.JSONException;
import org.json.JSONObject;

public class Matchmaking {

	PomeloConnection connection;
    DuelLobby lobby;
    /**
     * True once a matchFound message is handled; reset in startSearch and read by cancelSearch.
     */
    private boolean matched;
    /**
     * Set by the matchFound and timeout handlers and checked only in the findMatch reply handler,
     * so it silences a late reply to the request, not repeated route messages.
     */
    private boolean callbackDone;

	public Matchmaking(PomeloConnection connection, DuelLobby lobby) {
		this.connection = connection;
        this.lobby = lobby;
	}

    public void setConnection(PomeloConnection c) {
        connection = c;
    }

    /**
     * Returns whether a match was already found. When false, the route handlers, including
     * onSyncUpTime and onMatchStarted, are removed and a cancel request is sent; when true,
     * nothing is sent and the search stands.
     */
    public boolean cancelSearch() {
        if(!matched) {
            clearSearchState();

            try {
                // Handlers are removed before this request goes out, and its reply is only logged.
                JSONObject req = new JSONObject().put("uid", lobby.player.getUid());
                connection.sendRequest("matchmaking.matchmakingHandler.cancelMMSearch", req, new MessageHandler() {
                    @Override
                    public void onMessage(PomeloMessage pomeloMessage) {
                        Log.d("DUEL", "Cancelled matchmaking");
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return matched;
    }

	public void startSearch(final Context context, final MatchmakingListener listener){

        //Callback was done flag serves to prevent two or more callbacks called from server
        callbackDone = false;
     	try {

            PackageManager packageManager = context.getPackageManager();
            PackageInfo pInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            String appVersion = pInfo.versionName;
            String buildNumber = "" + pInfo.versionCode;
            String packageName = pInfo.packageName;

 		JSONObject requestData = new JSONObject();

 		requestData.put("uid", lobby.player.getUid());
            requestData.put("apiVersion", "1.3.0");
            requestData.put("buildNumber",buildNumber);
            requestData.put("appIdentifier",packageName);
            requestData.put("appVersion",appVersion);

            matched = false;

 		this.connection.sendRequest("matchmaking.matchmakingHandler.findMatch", requestData, new MessageHandler() {

 			@Override
 			public void onMessage(PomeloMessage pomeloMessage) {

                if (callbackDone) {
                    Log.d("DUEL", "Matchmaking callbak already called. Prevent second call.");
                } else {
                    try {

                        JSONObject response = pomeloMessage.getBodyJson();
                        int code = response.getInt("code");

                        // A 200 reply does not end the search: it only forwards displayTime when
                        // present, and the outcome comes later through the matchFound or
                        // onSearchTimeout routes.
                        if (code == 200) {
                            if (response.has("displayTime")) {

                                // Narrowed from double to float for the listener.
                                float delay = (float) response.getDouble("displayTime");
                                listener.onDisplayTime(delay);
                            }

                        } else if (code == 421) {

                            // Every error branch reports its code and removes the route handlers,
                            // so no later match or timeout reaches the listener; an unlisted code
                            // such as 404 is reported as 500.
                            listener.onError("A new version is available.\nUpdate it to play again.", 421);
                            removeMatchHandlers();

                        } else if (code == 401) {

                            String error = "Your account has been suspended. Try again later!";
                            // A server-supplied bannedMsg replaces the default suspension text.
                            if (response.has("bannedMsg")) {
                                error = response.getString("bannedMsg");
                            }

                            listener.onError(error, 401);
                            removeMatchHandlers();

                        } else if (code == 403) {

                            String error = "There is a match in progress." +
                                    " Wait a few seconds and try again!";
                            listener.onError(error, 403);
                            removeMatchHandlers();

                        } else if (code == 503) {

                            String error = "The server is under maintenance. Try again in a few minutes!";
                            listener.onError(error, 503);
                            removeMatchHandlers();

                        } else {
                            listener.onError("Server Error.\nTry again in a few minutes", 500);
                            removeMatchHandlers();
                        }

                    } catch (JSONException e) {
                        Log.e("DUEL", e.getMessage(), e);
                    }
                }
 			}


        });
 	} catch (JSONException e) {
 		Log.e("DUEL", e.getMessage(), e);
 	} catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
    }

     // Registered after the request attempt whether or not it was sent, since neither catch above
     // returns.
     connection.addListener("matchFound", new MessageHandler() {
         @Override
         public void onMessage(PomeloMessage pomeloMessage) {

             try {
                 JSONObject message = pomeloMessage.getBodyJson();
                 Log.d("DUEL", " matchFound route callback called");

                 // Inside the anonymous handler, this refers to the MessageHandler instance, not
                 // to the Matchmaking object.
                 Log.d("DUEL", " matchFound route callback called on this: " + this.toString());
                 Log.d("DUEL", " matchFound route callback called on this.client: " + connection.toString());

                 // The level arrives as "world_level", so "2_7" gives world 2, level 7; a
                 // malformed value throws a runtime exception that the JSONException catch does
                 // not handle.
                 String[] levelComponents = message.getString("level").split("_");
                 LevelId level = new LevelId(Integer.parseInt(levelComponents[0]), Integer.parseInt(levelComponents[1]));
                 String roomId =  message.getString("roomid");
                 String tuid =  message.getString("tuid");
                 String opponentName = message.getString("opponentName");
                 String opponentLocale = message.getString("opponentLocale");
                 int opponentBikeLevel = message.getInt("opponentBikeLevel");
                 int opponentScore = message.getInt("opponentScore");

                 // The player's own values come from DuelManager's lobby, not from the lobby field
                 // passed to the constructor.
                 String playerLocale = DuelManager.getInstance().getLobby().getLocale();
                 int playerBikeLevel = DuelManager.getInstance().getLobby().getBikeLevel();
                 String playerPublicId = DuelManager.getInstance().getLobby().getPlayerId();
                 int playerTrophies = DuelManager.getInstance().getLobby().getTrophies();
                 String playerUid = DuelManager.getInstance().getLobby().getUid();

                 String udpServer = message.getJSONObject("udp").getString("host");
                 int udpPort = message.getJSONObject("udp").getInt("port");

                 DuelMatch match = new DuelMatch(level,roomId,tuid,
                         opponentName,opponentLocale,opponentBikeLevel,0,opponentScore,
                         playerLocale,playerBikeLevel,playerPublicId,playerTrophies,playerUid,udpServer,udpPort);

                 // matched and callbackDone are set before the listener runs, so cancelSearch
                 // called from onMatchFound returns true and sends nothing.
                 markMatched();

                 callbackDone = true;
                 listener.onMatchFound(match);
                 removeMatchHandlers();

             } catch (JSONException e) {
                 e.printStackTrace();
             }



         }
     });

        // A timeout also sets callbackDone, so a findMatch reply arriving later is ignored; the
        // listener receives code 300.
        connection.addListener("onSearchTimeout", new MessageHandler() {
            @Override
            public void onMessage(com.eldatec.libs.pomelo.protocol.PomeloMessage pomeloMessage) {
                Log.d("DUEL", "searchTimeout route callback called");
                callbackDone = true;
                listener.onError("No match was found", 300);
                removeMatchHandlers();
            }
        });
 	}

    private void markMatched() {
        if (!matched) {
            matched = true;
        }
    }

    private void removeMatchHandlers() {
        connection.removeListener("matchFound");
        connection.removeListener("onSearchTimeout");
    }

    /**
     * Used by cancelSearch: drops the two search routes plus onSyncUpTime and onMatchStarted, all
     * by route name.
     */
    private void clearSearchState() {
        removeMatchHandlers();
        connection.removeListener("onSyncUpTime");
        connection.removeListener("onMatchStarted");
    }
}
