// Stand-in for com.google.android.gms.gcm.OneoffTask of play-services-gcm, which no registry here serves: a
// task that runs once, within an execution window counted in seconds from the moment it is scheduled.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {

    private final long windowStart;
    private final long windowEnd;

    private OneoffTask(Builder builder) {
        super(builder.service, builder.tag, builder.requiredNetwork);
        windowStart = builder.windowStart;
        windowEnd = builder.windowEnd;
    }

    /**
     * Seconds after scheduling before which the task does not run.
     */
    public long getWindowStart() {
        return windowStart;
    }

    /**
     * Seconds after scheduling by which the task has run, whatever the network.
     */
    public long getWindowEnd() {
        return windowEnd;
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;
        private long windowStart;
        private long windowEnd;
        private int requiredNetwork = Task.NETWORK_STATE_CONNECTED;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            windowStart = windowStartDelaySeconds;
            windowEnd = windowEndDelaySeconds;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            this.requiredNetwork = requiredNetwork;
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
