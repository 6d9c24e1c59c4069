package com.eldatec.libs.abtest;

/** Told when the A/B tests of a remote config update have been handled. */
public interface ABTestListener {
    void onTestsHandled(boolean success);
}
