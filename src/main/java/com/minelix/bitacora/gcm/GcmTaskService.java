/*
 * Runs a full sync each time the scheduled network task fires and always reports success to
 * GcmNetworkManager.
 */
package com.minelix.bitacora.gcm;

import com.minelix.bitacora.sync.SyncService;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.TaskParams;

public class GcmTaskService extends com.google.android.gms.gcm.GcmTaskService {

    @Override
    public int onRunTask(TaskParams taskParams) {
        SyncService.run(this);
        return GcmNetworkManager.RESULT_SUCCESS;
    }
}
