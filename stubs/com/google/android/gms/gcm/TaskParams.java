// Stand-in for com.google.android.gms.gcm.TaskParams of play-services-gcm, which no registry here serves:
// what GcmTaskService.onRunTask is told about the task it runs.
package com.google.android.gms.gcm;

public class TaskParams {

    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
