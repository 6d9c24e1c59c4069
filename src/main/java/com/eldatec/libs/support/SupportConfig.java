/*
 * Holds the support module's settings for the help-desk proxy (URL, user, key) and the knowledge
 * base (bucket, access key, secret key, repo), and merges in values delivered by remote config.
 * mergeData copies each non-null remote field that differs from the local one. A change to any of
 * the four knowledge-base fields raises a flag that stays set until clearChangedFlags is called,
 * so a consumer can check the flag after a merge and reset it once it has acted on it.
 */
package com.eldatec.libs.support;

import com.eldatec.libs.remoteconfig.RemoteConfigCustomDataType;

public class SupportConfig implements RemoteConfigCustomDataType<SupportConfig> {

    /**
     * Key under which this config is registered and looked up in RemoteConfig, both for the
     * default value and for fetched data.
     */
    public static final String REMOTE_CONFIG_TAG = "TFGCustomerSupport";

    private String proxyUrl;
    private String proxyUser;
    private String proxyKey;
    private String kbBucket;
    private String kbAccessKey;
    private String kbSecretKey;
    private String kbRepo;

    /**
     * Sticky: mergeData sets it but never resets it, and only clearChangedFlags clears it, so it
     * reports changes gathered across several merges.
     */
    private boolean kbConfigChanged;


    /**
     * Null remote fields never erase local values, and equal values are skipped. For example,
     * merging a config whose kbRepo matches the local kbRepo, with every other field null, leaves
     * kbConfigChanged untouched.
     */
    @Override
    public void mergeData(SupportConfig remoteData) {
        if (remoteData.proxyUrl != null) {
            if (!remoteData.proxyUrl.equals(proxyUrl)) {
                setProxyUrl(remoteData.proxyUrl);
            }
        }

        if (remoteData.proxyUser != null) {
            if (!remoteData.proxyUser.equals(proxyUser)) {
                setProxyUser(remoteData.proxyUser);
            }
        }

        if (remoteData.proxyKey != null) {
            if (!remoteData.proxyKey.equals(proxyKey)) {
                setProxyKey(remoteData.proxyKey);
            }
        }

        // Unlike the proxy fields above, each knowledge-base field also raises kbConfigChanged
        // when it changes.
        if (remoteData.kbBucket != null) {
            if (!remoteData.kbBucket.equals(kbBucket)) {
                setKbBucket(remoteData.kbBucket);
                kbConfigChanged = true;
            }
        }

        if (remoteData.kbAccessKey != null) {
            if (!remoteData.kbAccessKey.equals(kbAccessKey)) {
                setKbAccessKey(remoteData.kbAccessKey);
                kbConfigChanged = true;
            }
        }

        if (remoteData.kbSecretKey != null) {
            if (!remoteData.kbSecretKey.equals(kbSecretKey)) {
                setKbSecretKey(remoteData.kbSecretKey);
                kbConfigChanged = true;
            }
        }

        if (remoteData.kbRepo != null) {
            if (!remoteData.kbRepo.equals(kbRepo)) {
                setKbRepo(remoteData.kbRepo);
                kbConfigChanged = true;
            }
        }
    }

    public boolean isKbConfigChanged() {
        return kbConfigChanged;
    }

    public void clearChangedFlags() {
        kbConfigChanged = false;
    }

    public String getProxyUrl() { return proxyUrl; }
    public void setProxyUrl(String proxyUrl) { this.proxyUrl = proxyUrl; }

    public String getProxyUser() { return proxyUser; }
    public void setProxyUser(String proxyUser) { this.proxyUser = proxyUser; }

    public String getProxyKey() { return proxyKey; }
    public void setProxyKey(String proxyKey) { this.proxyKey = proxyKey; }

    public String getKbBucket() { return kbBucket; }
    public void setKbBucket(String kbBucket) { this.kbBucket = kbBucket; }

    public String getKbAccessKey() { return kbAccessKey; }
    public void setKbAccessKey(String kbAccessKey) { this.kbAccessKey = kbAccessKey; }

    public String getKbSecretKey() { return kbSecretKey; }
    public void setKbSecretKey(String kbSecretKey) { this.kbSecretKey = kbSecretKey; }

    public String getKbRepo() { return kbRepo; }
    public void setKbRepo(String kbRepo) { this.kbRepo = kbRepo; }

    @Override
    public String toString() {
        // Secret values are masked because this text ends up in logs.
        return "SupportConfig{" +
                "proxyUrl='" + proxyUrl + '\'' +
                ", proxyUser='" + proxyUser + '\'' +
                ", proxyKey='***'" +
                ", kbBucket='" + kbBucket + '\'' +
                ", kbAccessKey='" + kbAccessKey + '\'' +
                ", kbSecretKey='***'" +
                ", kbRepo='" + kbRepo + '\'' +
                ", kbConfigChanged=" + kbConfigChanged +
                '}';
    }
}
