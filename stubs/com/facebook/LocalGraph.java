// Part of the Facebook SDK stand-in (com.facebook.*): the local "Graph" on this machine. No network
// and no real sign-in: one local user and a fixed friend list. The user is "id:name" from the system
// property facebook.local.user (default 100000000000001:Local Player); the friends are
// "id:name,id:name" from facebook.local.friends (default three friends). Every user who signs in is
// kept (id=name) in players.properties under the folder named by facebook.local.dir (default
// <tmp>/bikerace-facebook), so the public profile of any player of this machine can be asked for.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

public final class LocalGraph {
    private static final AtomicLong REQUEST_IDS = new AtomicLong(500000000000000L);

    private LocalGraph() {
    }

    public static String userId() {
        return pair(System.getProperty("facebook.local.user", "100000000000001:Local Player"))[0];
    }

    public static String userName() {
        return pair(System.getProperty("facebook.local.user", "100000000000001:Local Player"))[1];
    }

    public static Map<String, String> friends() {
        Map<String, String> out = new LinkedHashMap<>();
        String list = System.getProperty("facebook.local.friends",
                "100000000000002:Ana Lima,100000000000003:Bruno Costa,100000000000004:Carla Dias");
        for (String item : list.split(",")) {
            if (!item.trim().isEmpty()) {
                String[] p = pair(item.trim());
                out.put(p[0], p[1]);
            }
        }
        return out;
    }

    /** Keeps the local user, now signed in, among the players of this machine. */
    public static void signedIn() {
        players(true);
    }

    /** The players who signed in on this machine (id=name); adds the local user when adding. */
    private static synchronized Properties players(boolean adding) {
        String d = System.getProperty("facebook.local.dir");
        File dir = d != null ? new File(d) : new File(System.getProperty("java.io.tmpdir"), "bikerace-facebook");
        dir.mkdirs();
        File f = new File(dir, "players.properties");
        Properties p = new Properties();
        try {
            if (f.exists()) {
                try (FileInputStream in = new FileInputStream(f)) {
                    p.load(in);
                }
            }
            if (adding) {
                p.setProperty(userId(), userName());
                try (FileOutputStream out = new FileOutputStream(f)) {
                    p.store(out, null);
                }
            }
        } catch (IOException e) {
            throw new FacebookException("local store " + f + ": " + e);
        }
        return p;
    }

    private static String[] pair(String s) {
        int c = s.indexOf(':');
        return c < 0 ? new String[]{s, s} : new String[]{s.substring(0, c), s.substring(c + 1)};
    }

    /** Answers one Graph call: a JSON object, or a FacebookRequestError. */
    static Object answer(AccessToken token, String path, android.os.Bundle params, HttpMethod method) {
        if (token == null || token.getToken() == null || !token.getToken().equals(AccessToken.localToken())) {
            return new FacebookRequestError(190, 460); // invalid access token
        }
        String p = path == null ? "" : path.replaceAll("^/+", "");
        try {
            if (method == HttpMethod.GET && (p.equals("me/friends") || p.startsWith("me/friends?"))) {
                JSONArray data = new JSONArray();
                for (Map.Entry<String, String> e : friends().entrySet()) {
                    data.put(new JSONObject().put("id", e.getKey()).put("name", e.getValue()));
                }
                return new JSONObject().put("data", data);
            }
            if (method == HttpMethod.POST && p.endsWith("/apprequests")) {
                String to = p.substring(0, p.length() - "/apprequests".length());
                JSONArray targets = new JSONArray();
                targets.put("me".equals(to) ? userId() : to);
                return new JSONObject().put("request", Long.toString(REQUEST_IDS.incrementAndGet())).put("to", targets);
            }
            if (method == HttpMethod.POST && p.endsWith("/feed")) {
                return new JSONObject().put("id", userId() + "_" + REQUEST_IDS.incrementAndGet());
            }
            if (method == HttpMethod.DELETE) {
                return new JSONObject().put("success", true);
            }
            if (method == HttpMethod.GET && p.endsWith("/picture")) {
                // No pictures on this machine: every profile has the default silhouette.
                return new JSONObject().put("data", new JSONObject().put("is_silhouette", true));
            }
            if (method == HttpMethod.GET && !p.contains("/")) {
                String id = "me".equals(p) ? userId() : p;
                String name = id.equals(userId()) ? userName() : friends().getOrDefault(id, players(false).getProperty(id));
                if (name == null) {
                    return new FacebookRequestError(100, 0); // unsupported get request
                }
                return new JSONObject().put("id", id).put("name", name);
            }
        } catch (org.json.JSONException e) {
            return new FacebookRequestError(1, 0);
        }
        return new FacebookRequestError(2500, 0); // unknown path components
    }
}
