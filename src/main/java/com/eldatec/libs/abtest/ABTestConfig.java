package com.eldatec.libs.abtest;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

import java.util.ArrayList;
import java.util.List;

/** The remote config's "TFGABTests" value: the tests the player takes part in. */
public class ABTestConfig implements RemoteConfigCustomDataType<ABTestConfig> {
    private List<ABTest> tests;

    public ABTestConfig() {
    }

    public boolean hasTests() {
        return tests != null && !tests.isEmpty();
    }

    public List<ABTest> getTests() {
        return tests != null ? tests : new ArrayList<ABTest>();
    }

    /** The server's list replaces the current one. */
    @Override
    public void mergeData(ABTestConfig update) {
        if (update != null && update.tests != null) {
            this.tests = new ArrayList<>(update.tests);
        }
    }
}
