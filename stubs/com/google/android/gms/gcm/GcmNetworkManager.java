// Stand-in for com.google.android.gms.gcm.GcmNetworkManager of play-services-gcm, which no registry here
// serves. It keeps the scheduled tasks of this application in memory and starts a task's GcmTaskService
// (SERVICE_ACTION_EXECUTE_TASK, tag in the intent) once the task's window has opened and its required network
// is there per ConnectivityManager. It checks when a task is scheduled, when its window opens and on every
// CONNECTIVITY_ACTION broadcast; when the window closes the task runs whatever the network. A task runs once.
package com.google.android.gms.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class GcmNetworkManager {

    /** Returned by GcmTaskService.onRunTask when the task is done. */
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Tasks waiting to run, by service and tag, with the elapsed-realtime ms their window opens. */
    private final Map<String, OneoffTask> tasks = new LinkedHashMap<>();
    private final Map<String, Long> windowStarts = new LinkedHashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context;
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                runDueTasks();
            }
        }, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * One manager per application.
     */
    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new GcmNetworkManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Keeps the task until it runs. A task with the same service and tag that is still waiting is
     * kept instead of the new one.
     */
    public synchronized void schedule(OneoffTask task) {
        final String key = task.getServiceName() + "/" + task.getTag();
        if (tasks.containsKey(key)) {
            return;
        }
        tasks.put(key, task);
        windowStarts.put(key, SystemClock.elapsedRealtime() + task.getWindowStart() * 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runDueTasks();
            }
        }, task.getWindowStart() * 1000);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runTask(key);
            }
        }, task.getWindowEnd() * 1000);
        runDueTasks();
    }

    private synchronized void runDueTasks() {
        long now = SystemClock.elapsedRealtime();
        for (String key : new ArrayList<>(tasks.keySet())) {
            if (windowStarts.get(key) <= now && hasNetwork(tasks.get(key).getRequiredNetwork())) {
                runTask(key);
            }
        }
    }

    private synchronized void runTask(String key) {
        OneoffTask task = tasks.remove(key);
        if (task == null) {
            return; // already ran
        }
        windowStarts.remove(key);
        context.startService(new Intent(GcmTaskService.SERVICE_ACTION_EXECUTE_TASK)
                .setClassName(context, task.getServiceName())
                .putExtra(GcmTaskService.EXTRA_TAG, task.getTag()));
    }

    private boolean hasNetwork(int requiredNetwork) {
        if (requiredNetwork == Task.NETWORK_STATE_ANY) {
            return true;
        }
        ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        boolean connected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        if (requiredNetwork == Task.NETWORK_STATE_UNMETERED) {
            return connected && !connectivityManager.isActiveNetworkMetered();
        }
        return connected;
    }
}
