package com.eldatec.libs.pomelo.protocol;

import com.eldatec.libs.pomelo.exception.PomeloException;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The handshake: what the client sends ({"sys": {"type", "version"}, "user": {}}) and what the
 * server answers ({"code": 200, "sys": {"heartbeat": seconds, "dict": {route: code}, "protos":
 * {"client", "server"}}}). The heartbeat times out after two intervals; the server counts as not
 * responding when a heartbeat gets no answer within "responsiveness" seconds (one interval by
 * default).
 */
public class PomeloHandshake {
    public static final int CODE_OK = 200;

    private long heartbeatIntervalMs;
    private long heartbeatTimeoutMs;
    private long responsivenessTimeoutMs;
    private final Map<String, String> routeToCode = new HashMap<>();
    private final Map<String, String> codeToRoute = new HashMap<>();
    private JSONObject clientProtos = new JSONObject();
    private JSONObject serverProtos = new JSONObject();

    public static JSONObject serialize(String type, String version) throws PomeloException {
        try {
            JSONObject sys = new JSONObject();
            sys.put("type", type);
            sys.put("version", version);
            JSONObject handshake = new JSONObject();
            handshake.put("sys", sys);
            handshake.put("user", new JSONObject());
            return handshake;
        } catch (Exception e) {
            throw new PomeloException("Cannot build handshake", e);
        }
    }

    public static PomeloHandshake deserialize(String json) throws PomeloException {
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (Exception e) {
            throw new PomeloException("Handshake answer is no JSON", e);
        }
        int code = root.optInt("code", -1);
        if (code != CODE_OK) {
            throw new PomeloException("Handshake refused with code " + code);
        }
        PomeloHandshake h = new PomeloHandshake();
        JSONObject sys = root.optJSONObject("sys");
        if (sys != null) {
            h.heartbeatIntervalMs = Math.max(0L, (long) (sys.optDouble("heartbeat", 0) * 1000));
            h.heartbeatTimeoutMs = h.heartbeatIntervalMs * 2;
            h.responsivenessTimeoutMs = sys.has("responsiveness")
                    ? (long) (sys.optDouble("responsiveness", 0) * 1000) : h.heartbeatIntervalMs;
            JSONObject dict = sys.optJSONObject("dict");
            if (dict != null) {
                for (Iterator<String> it = dict.keys(); it.hasNext(); ) {
                    String route = it.next();
                    String routeCode = Integer.toString(dict.optInt(route));
                    h.routeToCode.put(route, routeCode);
                    h.codeToRoute.put(routeCode, route);
                }
            }
            JSONObject protos = sys.optJSONObject("protos");
            if (protos != null) {
                if (protos.optJSONObject("client") != null) h.clientProtos = protos.optJSONObject("client");
                if (protos.optJSONObject("server") != null) h.serverProtos = protos.optJSONObject("server");
            }
        }
        return h;
    }

    /** 0 when the server wants no heartbeat. */
    public long getHeartbeatInterval() {
        return heartbeatIntervalMs;
    }

    public long getHeartbeatTimeout() {
        return heartbeatTimeoutMs;
    }

    public long getResponsivenessTimeout() {
        return responsivenessTimeoutMs;
    }

    /** True for a route name or a route code of the dictionary. */
    public boolean hasRoute(String route) {
        return routeToCode.containsKey(route) || codeToRoute.containsKey(route);
    }

    /** The code of a route name, or the name of a route code. */
    public String getRoute(String route) {
        String code = routeToCode.get(route);
        return code != null ? code : codeToRoute.get(route);
    }

    public JSONObject getClientProtos() {
        return clientProtos;
    }

    public JSONObject getServerProtos() {
        return serverProtos;
    }

    @Override
    public String toString() {
        return "PomeloHandshake{heartbeat=" + heartbeatIntervalMs + "ms, routes=" + routeToCode.size() + "}";
    }
}
