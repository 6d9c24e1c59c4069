package com.eldatec.libs.support;

import android.content.Context;

import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.core.PlayerInfo;
import com.eldatec.libs.gdpr.GDPRHelper;
import com.eldatec.libs.remoteconfig.RemoteConfig;
import com.eldatec.libs.remoteconfig.RemoteConfigSource;

/** What the support tests build SupportManager from. */
public final class SupportTestSetup {
    private SupportTestSetup() {
    }

    /**
     * Analytics, a remote config that never answers (the manager keeps its defaults and starts no
     * refresh of its own), PlayerInfo and the knowledge base "kb" behind user "game", key "key".
     */
    public static SupportManagerBuilder builder(Context context) {
        AnalyticsManager analytics = AnalyticsManager.init(context, new GDPRHelper.Builder(context).build()).finishInit();
        RemoteConfig remoteConfig = new RemoteConfig(context, new RemoteConfigSource() {
            @Override
            public void retrieve(Listener listener) {
            }
        }, false);
        PlayerInfo.init(context);
        return SupportManager.init(context)
                .withAnalytics(analytics)
                .withRemoteConfig(remoteConfig)
                .withPlayerInfo(PlayerInfo.getInstance())
                .withRepoName("kb")
                .withProxyUser("game")
                .withProxyKey("key");
    }
}
