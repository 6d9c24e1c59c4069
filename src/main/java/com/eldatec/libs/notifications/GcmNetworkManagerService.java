package com.eldatec.libs.notifications;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;

/**
 * Runs the registration steps that {@link GcmController} schedules: with Google, then with the
 * push backend. A failed step is tried again later.
 */
public class GcmNetworkManagerService extends GcmTaskService {

    @Override
    public int onRunTask(TaskParams params) {
        GcmController controller = GcmController.getInstance(this);
        boolean done;
        if (GcmController.TAG_REG_GOOGLE.equals(params.getTag())) {
            done = controller.registerOnGoogle();
        } else if (GcmController.TAG_REG_TFG.equals(params.getTag())) {
            done = controller.registerOnTfg();
        } else {
            return GcmNetworkManager.RESULT_FAILURE;
        }
        return done ? GcmNetworkManager.RESULT_SUCCESS : GcmNetworkManager.RESULT_RESCHEDULE;
    }
}
