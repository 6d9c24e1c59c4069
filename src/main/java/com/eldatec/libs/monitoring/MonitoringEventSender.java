/*
 * Sends one component's monitoring event. Its fixed extra parameters and the call's parameters are
 * merged into a fresh map, and the event is logged only while its Monitoring is started or in
 * debug mode.
 */
package com.eldatec.libs.monitoring;

import com.eldatec.libs.core.Logger;

import java.util.HashMap;
import java.util.Map;

/** Sends the monitoring events of one component. */
public final class MonitoringEventSender {
    private final Monitoring monitoring;
    private final String name;
    private final String version;
    private final Map<String, String> extraParams;

    MonitoringEventSender(Monitoring monitoring, String name, String version, Map<String, String> extraParams) {
        this.monitoring = monitoring;
        this.name = name;
        this.version = version;
        this.extraParams = extraParams;
    }

    public void send(String event, Map<String, String> params) {
        Map<String, String> all = new HashMap<>();
        if (extraParams != null) {
            all.putAll(extraParams);
        }
        if (params != null) {
            // Call parameters go in last, so on a shared key they override the sender's: extra
            // {a=1} with params {a=2} logs a=2.
            all.putAll(params);
        }
        if (monitoring.isStarted() || monitoring.isDebug()) {
            Logger.log(this, "%s/%s %s %s", name, version, event, all);
        }
    }
}
