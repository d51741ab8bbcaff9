// Stand-in for com.google.android.gms.gcm.GcmTaskService of play-services-gcm, which no registry here serves:
// the service GcmNetworkManager starts with SERVICE_ACTION_EXECUTE_TASK when a task it keeps is due. Each
// start runs onRunTask for the task named in the intent on a thread of its own, then stops that start.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class GcmTaskService extends Service {

    public static final String SERVICE_ACTION_EXECUTE_TASK = "com.google.android.gms.gcm.ACTION_TASK_READY";

    static final String EXTRA_TAG = "tag";

    /**
     * Runs on a background thread. Returns GcmNetworkManager.RESULT_SUCCESS once the work is done.
     */
    public abstract int onRunTask(TaskParams params);

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                onRunTask(new TaskParams(intent.getStringExtra(EXTRA_TAG)));
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    /**
     * Tasks arrive through startService only; the service cannot be bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
