// Stand-in for com.google.android.gms.gcm.Task of play-services-gcm, which no registry here serves: a task
// for GcmNetworkManager, naming the GcmTaskService that runs it, its tag and the network it waits for.
package com.google.android.gms.gcm;

public abstract class Task {

    /** Runs only while a network is connected. */
    public static final int NETWORK_STATE_CONNECTED = 0;
    /** Runs only while an unmetered network is connected. */
    public static final int NETWORK_STATE_UNMETERED = 1;
    /** Runs whatever the network. */
    public static final int NETWORK_STATE_ANY = 2;

    private final String serviceName;
    private final String tag;
    private final int requiredNetwork;

    Task(Class<? extends GcmTaskService> service, String tag, int requiredNetwork) {
        this.serviceName = service.getName();
        this.tag = tag;
        this.requiredNetwork = requiredNetwork;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getTag() {
        return tag;
    }

    public int getRequiredNetwork() {
        return requiredNetwork;
    }
}
