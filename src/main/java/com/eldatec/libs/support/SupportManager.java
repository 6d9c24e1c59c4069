/*
 * Central support module object: it holds the dependencies handed over by the builder, owns the
 * help-desk provider, and keeps the current SupportConfig in step with remote config. The
 * constructor reads the config stored under the support tag, creates the provider, publishes
 * itself as the static instance and starts remote config with a listener attached. Whichever way a
 * remote config check ends, the listener reads the stored config again and passes it through
 * setConfig, which hands it to the provider and then clears its change flags.
 */
package com.eldatec.libs.support;

import android.app.Activity;
import android.content.Context;

import com.melnerix.helpstack.logic.TFGTicketUpdateStatus;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.core.Logger;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.UpdateListener;
import com.eldatec.libs.support.provider.top.TopSupportProvider;

public class SupportManager {

    /**
     * Assigned in the constructor, so getInstance works only after SupportManagerBuilder.build has
     * run; a second build replaces it.
     */
    private static SupportManager instance;

    private final Context context;
    private final TopSupportProvider provider;
    private final AnalyticsManager analyticsManager;
    private final BillingManager billingManager;
    private final SupportMetaDataProvider metaDataProvider;

    private final RemoteConfig remoteConfig;
    private SupportConfig config;

    /**
     * Package-private: instances come from SupportManagerBuilder.build, which validates the inputs
     * and makes sure a default config exists under the tag first.
     */
    SupportManager(Context context,
                   AnalyticsManager analyticsManager,
                   RemoteConfig remoteConfig,
                   BillingManager billingManager,
                   SupportMetaDataProvider metaDataProvider,
                   PlayerInfo playerInfo,
                   SupportManagerBuilder.NewIssueReplyCallback issueReplyCallback) {
        this.context = context;
        this.analyticsManager = analyticsManager;
        this.billingManager = billingManager;
        this.metaDataProvider = metaDataProvider;
        this.remoteConfig = remoteConfig;
        this.config = (SupportConfig) remoteConfig.getData(SupportConfig.REMOTE_CONFIG_TAG);
        this.provider = new TopSupportProvider(this, playerInfo, issueReplyCallback);

        TFGTicketUpdateStatus.init(context);

        Logger.log(this, "Initializing support manager");
        instance = this;

        // The listener is registered before onStart so it is already in place when the check
        // begins.
        remoteConfig.registerListener(new RemoteConfigUpdateListener());
        remoteConfig.onStart();
    }

    public void showHelp(Activity sourceActivity, String origin) {
        Logger.log(this, "Show help requested at " + origin);
        provider.showHelp(sourceActivity, origin);
    }

    public Context getContext() {
        return context;
    }

    public AnalyticsManager getAnalyticsManager() {
        return analyticsManager;
    }

    /**
     * Each setProxy* method writes the value both to the provider's gear and to the current
     * config, so the two agree until the next setConfig replaces the config object.
     */
    public void setProxyUrl(String url) {
        provider.getGear().setInstanceUrl(url);
        config.setProxyUrl(url);
    }

    public void setProxyUser(String user) {
        provider.getGear().setUsername(user);
        config.setProxyUser(user);
    }

    public void setProxyKey(String key) {
        provider.getGear().setPassword(key);
        config.setProxyKey(key);
    }

    public SupportConfig getConfig() {
        return config;
    }

    /**
     * The change flags are cleared only after provider.onConfigReady has run, so the provider can
     * still see which parts changed during that call.
     */
    public void setConfig(SupportConfig config) {
        Logger.log(this, "Updating module configuration: %s", config);
        this.config = config;
        provider.onConfigReady(config);
        config.clearChangedFlags();
    }

    public SupportMetaDataProvider getMetaDataProvider() {
        return metaDataProvider;
    }

    public BillingManager getBillingManager() {
        return billingManager;
    }

    public void clearCachedData() {
        Logger.log(this, "Clearing cached help data");
        provider.clearCachedData();
    }

    private class RemoteConfigUpdateListener implements UpdateListener {

        @Override
        public void onUpdateStarted() {
            Logger.log(this, "Remote config verification started");
        }

        @Override
        public void onUpdateFinished() {
            Logger.log(this, "Remote config updated successfully");
            retrieveConfig();
        }

        @Override
        public void onUpdateFailed() {
            Logger.log(this, "Remote config failed to update");
            retrieveConfig();
        }

        @Override
        public void onUpdateUnnecessary() {
            Logger.log(this, "Remote config update unnecessary");
            retrieveConfig();
        }

        /**
         * Called for finished, failed and unnecessary updates alike, so the provider receives a
         * config on every outcome, namely whatever RemoteConfig holds under the tag at that
         * moment.
         */
        private void retrieveConfig() {
            SupportConfig config = (SupportConfig) remoteConfig.getData(SupportConfig.REMOTE_CONFIG_TAG);
            SupportManager.this.setConfig(config);
        }

    }

    /**
     * Initializes the support manager module.
     *
     * @param context the android context.
     *
     * @return the builder that will be used to config and build the module.
     */
    public static SupportManagerBuilder init(Context context) {
        // A repeated call is only logged; it still returns a fresh builder, and building from it
        // replaces the static instance.
        if (instance != null) {
            Logger.log(null, "SupportManager.init is being called more than once.");
        }
        return new SupportManagerBuilder(context);
    }

    public static SupportManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this " +
                    "method. Start by calling SupportManager.init(context).");
        }
        return instance;
    }
}
