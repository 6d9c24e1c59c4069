// Stand-in for Google Play services GCM (com.google.android.gms.gcm): a task run once.
package com.google.android.gms.gcm;

public class OneoffTask extends Task {
    OneoffTask(Class<? extends GcmTaskService> service, String tag) {
        super(service, tag);
    }

    public static class Builder {
        private Class<? extends GcmTaskService> service;
        private String tag;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetworkState) {
            return this;
        }

        public Builder setExecutionWindow(long windowStartDelaySeconds, long windowEndDelaySeconds) {
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setUpdateCurrent(boolean updateCurrent) {
            return this;
        }

        /**
         * Builds even with the tag or service unset, where the real builder throws, and the
         * network, window and update settings are dropped.
         */
        public OneoffTask build() {
            return new OneoffTask(service, tag);
        }
    }
}
