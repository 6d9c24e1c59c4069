package com.eldatec.libs.analytics;

import java.util.Map;

/** An event queued in the preferences while no session is open (Gson-serialised). */
class Event {
    String name;
    Map<String, String> params;
    boolean unique;

    Event(String name, Map<String, String> params, boolean unique) {
        this.name = name;
        this.params = params;
        this.unique = unique;
    }
}
