// Stand-in for Google Play services GCM (com.google.android.gms.gcm): the task scheduler. It keeps the
// scheduled tasks (readable through getScheduledTasks) and runs none: no Play services here.
package com.google.android.gms.gcm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_RESCHEDULE = 1;
    public static final int RESULT_FAILURE = 2;

    private static final GcmNetworkManager INSTANCE = new GcmNetworkManager();
    private final List<Task> scheduled = new ArrayList<>();

    public static GcmNetworkManager getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void schedule(Task task) {
        scheduled.add(task);
    }

    public synchronized void cancelAllTasks(Class<? extends GcmTaskService> service) {
        for (Iterator<Task> it = scheduled.iterator(); it.hasNext(); ) {
            if (it.next().service == service) {
                it.remove();
            }
        }
    }

    public synchronized List<Task> getScheduledTasks() {
        return new ArrayList<>(scheduled);
    }
}
