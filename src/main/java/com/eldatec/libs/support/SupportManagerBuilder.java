/*
 * Collects the support module's dependencies and settings through chained with* calls, then
 * validates them in build and constructs the SupportManager. Proxy and repo settings are written
 * straight into the held SupportConfig, which starts as a DefaultSupportConfig. Because of this,
 * withConfig replaces everything set by earlier withRepoName, withProxyUrl, withProxyUser and
 * withProxyKey calls. Before constructing the manager, build registers that config as the remote
 * config default under the support tag if none exists yet.
 */
package com.eldatec.libs.support;

import android.content.Context;
import android.text.TextUtils;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.support.provider.top.DefaultSupportConfig;

public class SupportManagerBuilder {

    private Context context;

    private AnalyticsManager analyticsManager;
    private BillingManager billingManager;
    private SupportMetaDataProvider metaDataProvider;

    private RemoteConfig remoteConfig;
    private SupportConfig supportConfig;

    private NewIssueReplyCallback issueReplyCallback;
    private PlayerInfo playerInfo;

    SupportManagerBuilder(Context context) {
        // Only the application context is kept, so neither the builder nor the manager built from
        // it holds a reference to an activity.
        this.context = context.getApplicationContext();
        this.supportConfig = new DefaultSupportConfig();
    }

    public SupportManagerBuilder withNewIssueReplyCallback(NewIssueReplyCallback callback) {
        this.issueReplyCallback = callback;
        return this;
    }

    public SupportManagerBuilder withAnalytics(AnalyticsManager analyticsManager) {
        this.analyticsManager = analyticsManager;
        return this;
    }

    public SupportManagerBuilder withRemoteConfig(RemoteConfig remoteConfig) {
        this.remoteConfig = remoteConfig;
        return this;
    }

    public SupportManagerBuilder withBilling(BillingManager billingManager) {
        this.billingManager = billingManager;
        return this;
    }

    public SupportManagerBuilder withMetaDataProvider(SupportMetaDataProvider metaDataProvider) {
        this.metaDataProvider = metaDataProvider;
        return this;
    }

    public SupportManagerBuilder withConfig(SupportConfig supportConfig) {
        this.supportConfig = supportConfig;
        return this;
    }

    /**
     * Writes into the config held at the time of the call, so call it after any withConfig.
     */
    public SupportManagerBuilder withRepoName(String repoName) {
        supportConfig.setKbRepo(repoName); return this;
    }

    public SupportManagerBuilder withProxyUrl(String url) {
        supportConfig.setProxyUrl(url); return this;
    }

    public SupportManagerBuilder withProxyUser(String user) {
        supportConfig.setProxyUser(user); return this;
    }

    public SupportManagerBuilder withProxyKey(String key) {
        supportConfig.setProxyKey(key); return this;
    }

    public SupportManagerBuilder withPlayerInfo(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo; return this;
    }

    /**
     * Billing, metadata provider and reply callback are optional and may reach the manager as
     * null. Analytics, remote config, config, player info, repo name, proxy user and proxy key are
     * required, and the first one missing, in that order, raises IllegalStateException. The proxy
     * URL is not checked here.
     */
    public SupportManager build() {
        if (analyticsManager == null) {
            throw new IllegalStateException("AnalyticsManager is required. Please call withAnalytics() before build().");
        }

        if (remoteConfig == null) {
            throw new IllegalStateException("RemoteConfig is required. Please call withRemoteConfig() before build().");
        }

        if (supportConfig == null) {
            throw new IllegalStateException("SupportConfig is required. Please call withConfig() before build().");
        }

        if (playerInfo == null) {
            throw new IllegalStateException("PlayerInfo is required. Please call withPlayerInfo() before build().");
        }

        // isEmpty treats both null and an empty string as missing.
        if (TextUtils.isEmpty(supportConfig.getKbRepo())) {
            throw new IllegalStateException("Repository name is required. Please call withRepoName() before build().");
        }

        if (TextUtils.isEmpty(supportConfig.getProxyUser())) {
            throw new IllegalStateException("Proxy user is required. Please call withProxyUser() before build().");
        }

        if (TextUtils.isEmpty(supportConfig.getProxyKey())) {
            throw new IllegalStateException("Proxy key is required. Please call withProxyKey() before build().");
        }

        // An already defined default wins, so the config passed to a later build is not used as
        // the default.
        if (!remoteConfig.hasDefaultValue(SupportConfig.REMOTE_CONFIG_TAG)) {
            remoteConfig.defineDefaultValue(SupportConfig.REMOTE_CONFIG_TAG, supportConfig);
        }

        return new SupportManager(
                context,
                analyticsManager,
                remoteConfig,
                billingManager,
                metaDataProvider,
                playerInfo,
                issueReplyCallback);
    }

    /**
     * Notifies about help tickets with updates.
     */
    public interface NewIssueReplyCallback {

        /**
         * Tickets have been updated and the player has not seen them yet.
         */
        public void onFoundTicketsWithUnseenUpdates(int numberOfTickets);
    }
}
