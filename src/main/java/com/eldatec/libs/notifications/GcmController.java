/*
 * Registers the app for push messages in two steps: it fetches a GCM token from InstanceID, then
 * sends that token with the user's data to the push backend through
 * NotificationApi.registerTokenSync. requestRegistration checks preconditions and schedules at
 * most one step as a one-off GcmNetworkManager task; the two tag constants name the step a task
 * stands for. registerOnGoogle and registerOnTfg do the blocking work and record progress in the
 * shared NotificationState. A successful Google step schedules the backend step itself, so the two
 * run in order.
 */
package com.eldatec.libs.notifications;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.Task;
import com.google.android.gms.iid.InstanceID;
import com.eldatec.libs.core.Logger;

import java.util.List;

/**
 * Controller for GCM's registration with Google and with the push backend. Registration
 * requests are scheduled through {@link GcmNetworkManager} for later execution.
 */
class GcmController {

    /**
     * Tag for the token-fetch step; the backend step uses TAG_REG_TFG.
     */
    static final String TAG_REG_GOOGLE = "GCM:registerOnGoogle";
    static final String TAG_REG_TFG = "GCM:registerOnTfg";

    private final Context context;
    private final InstanceID instanceID;
    private final NotificationState state;
    /**
     * Lazily created by getInstance and kept for the life of the process.
     */
    static GcmController instance;

    private GcmController(Context context) {
        // The application context is kept so the long-lived singleton holds no Activity or
        // Service.
        this.context = context.getApplicationContext();
        this.instanceID = InstanceID.getInstance(context);
        // State is loaded once here and then shared by every method, each of which saves after it
        // changes the state.
        this.state = NotificationState.load(context);
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; on later calls the
     * context argument is ignored.
     */
    static synchronized GcmController getInstance(Context context) {
        if (instance == null) {
            instance = new GcmController(context);
        }
        return instance;
    }

    /**
     * The checks run in order, and the first one that matches logs and stops, so one call
     * schedules at most one step: the Google step while no Google registration is recorded,
     * otherwise the backend step.
     */
    void requestRegistration() {
        NotificationConfig config = state.getConfig();

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) {
            Logger.warn(this, "Cannot activate push messages: Google Play Services unavailable");
        }
        else if (TextUtils.isEmpty(config.getGcmProjectNumber())) {
            Logger.warn(this, "Cannot activate push messages: no project number specified");
        }
        else if (TextUtils.isEmpty(state.getUserId())) {
            Logger.warn(this, "Cannot activate push messages: no user ID specified");
        }
        else if (TextUtils.isEmpty(config.getGcmAppName())) {
            Logger.warn(this, "Cannot activate push messages: no app name specified");
        }
        else if (state.isRegistered()) {
            Logger.warn(this, "No need to register");
        }
        else if (!state.isRegisteredOnGoogle()) {
            requestRegistrationOnGoogle();
        }
        else if (!state.isRegisteredOnTfg()) {
            requestRegistrationOnTfg();
        }
    }

    /**
     * Clears the token, resets the backend registration time to 0 and saves before
     * requestRegistration, so the checks see the cleared state.
     */
    void requestRegistrationRenewal() {
        Logger.log(this, "Renewing registration");
        state.setGcmToken(null);
        state.setRegisteredOnTfg(0);
        state.save();
        requestRegistration();
    }

    private void requestRegistrationOnGoogle() {
        Logger.log(this, "Scheduling registration on Google");

        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        // Cancels every pending task for this service, including one for the other step, so only
        // the task scheduled here remains.
        networkManager.cancelAllTasks(GcmNetworkManagerService.class);

        OneoffTask task = new OneoffTask.Builder()
            .setService(GcmNetworkManagerService.class)
            .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
            .setExecutionWindow(0, 3)
            .setTag(TAG_REG_GOOGLE)
            .build();

        networkManager.schedule(task);
    }

    private void requestRegistrationOnTfg() {
        Logger.log(this, "Scheduling registration on Acme");

        GcmNetworkManager networkManager = GcmNetworkManager.getInstance(context);
        networkManager.cancelAllTasks(GcmNetworkManagerService.class);

        OneoffTask task = new OneoffTask.Builder()
            .setService(GcmNetworkManagerService.class)
            .setRequiredNetwork(Task.NETWORK_STATE_CONNECTED)
            .setExecutionWindow(0, 3)
            .setTag(TAG_REG_TFG)
            .setUpdateCurrent(true)
            .build();

        networkManager.schedule(task);
    }

    /**
     * Blocks while InstanceID fetches the token. Any exception returns false, leaves the stored
     * token unchanged and schedules nothing further.
     */
    boolean registerOnGoogle() {
        Logger.log(this, "Registering on Google");

        try {
            String gcmProject = state.getConfig().getGcmProjectNumber();
            String gcmToken = instanceID.getToken(gcmProject, GoogleCloudMessaging.INSTANCE_ID_SCOPE);

            // The token is saved before the backend step is scheduled, because registerOnTfg reads
            // it from state.
            state.setGcmToken(gcmToken);
            state.save();
        }
        catch (Exception e) {
            Logger.warn(this, "Couldn't register on GCM server", e);
            return false;
        }

        Logger.log(this, "Successfully registered on GCM server");
        requestRegistrationOnTfg();
        return true;
    }

    /**
     * Sends the stored token, user ID, opt-outs and app name in a blocking request. On success it
     * saves the current time in milliseconds as the registration time; on failure the state is
     * left unchanged.
     */
    boolean registerOnTfg() {
        Logger.log(this, "Registering on Acme");

        String gcmToken = state.getGcmToken();
        String userId = state.getUserId();
        List<String> optOuts = state.getOptOuts();
        String gcmAppName = state.getConfig().getGcmAppName();

        if (NotificationApi.registerTokenSync(gcmToken, userId, optOuts, gcmAppName, context, state.isDebug())) {
            Logger.log(this, "Successfully registered on Acme server");

            state.setRegisteredOnTfg(System.currentTimeMillis());
            state.save();
            return true;
        }
        else {
            Logger.warn(this, "Couldn't register on Acme server");
            return false;
        }
    }

}
