package com.dorrevo.bikerace;

import com.dorrevo.bikerace.push.PushType;
import com.eldatec.libs.core.ServerSettings;

/**
 * What this build is: a free release build for Google Play, with the shop, multiplayer and push.
 * Each flag is a constant of the build; nothing changes them at run time.
 */
public final class BuildFlags {
    private static final boolean DEBUG = false;
    private static final boolean STAGING = false;
    private static final boolean PAID = false;

    /** Settings read from the project's settings file. */
    public static final Config config = new Config();

    private BuildFlags() {
    }

    /** A debug build: extra logging, staging servers where the code has them, debug billing. */
    public static boolean isDebug() {
        return DEBUG;
    }

    /** Talk to the staging servers instead of the live ones. */
    public static boolean isStaging() {
        return STAGING;
    }

    /** Talk to the development fest server. */
    public static boolean useDevServer() {
        return STAGING;
    }

    /** Push messages go to the sandbox queue. */
    public static boolean isSandbox() {
        return DEBUG;
    }

    /** The paid build ("p") rather than the free one ("f"). */
    public static boolean isPaidVersion() {
        return PAID;
    }

    /** The build's billing profile is complete, so the billing manager may be built. */
    public static boolean isProfileConfigValid() {
        return true;
    }

    /** A build that runs without the game's online services. */
    public static boolean isStandalone() {
        return false;
    }

    /** A build without player accounts (no sign-in options). */
    public static boolean isNoAccountBuild() {
        return false;
    }

    /** A build that registers for push messages. */
    public static boolean isPushEnabledBuild() {
        return true;
    }

    /** The build sells items in the shop. */
    public static boolean isShopEnabled() {
        return true;
    }

    /** Built for Google Play (store links and Google billing). */
    public static boolean isGooglePlay() {
        return true;
    }

    public static boolean isAmazon() {
        return false;
    }

    public static boolean isSamsung() {
        return false;
    }

    /** The main menu shows no game mode buttons. */
    public static boolean isAllModesHidden() {
        return false;
    }

    /** A single-player build: multiplayer is neither shown nor offered. */
    public static boolean isMultiplayerDisabled() {
        return false;
    }

    /** Rating prompts may be shown in this build. */
    public static boolean isRatingPromptAllowed() {
        return true;
    }

    /** New saves start with every world and level open (a testing build). */
    public static boolean isStartLocked() {
        return false;
    }

    /** Every world and level reads as locked (a testing build). */
    public static boolean isLevelsFrozen() {
        return false;
    }

    /** The star limits of worlds and multiplayer don't apply (a testing build). */
    public static boolean isUnlimitedStars() {
        return false;
    }

    /** The trial is switched off in this build. */
    public static boolean isTutorialDisabled() {
        return false;
    }

    public static final class Config {
        Config() {
        }

        /** The analytics key of this build. */
        public String getFlurryKey() {
            return ServerSettings.get("analytics.flurry.key", "bikerace-analytics");
        }
    }

    /**
     * Names of the A/B tests that the code asks ABTestManager about; the tests are registered
     * (with their default groups) where ABTestManager is built.
     */
    public static final class SessionInfo {
        private SessionInfo() {
        }

        /** The test that gates duels (groups 1, 2) and the Santa bike unlock (group 1). */
        public static String getUserId() {
            return "ab_user_test";
        }

        /** The test that gates gift cards (groups 1-3 have none). */
        public static String getPlayerId() {
            return "ab_player_test";
        }

        /** The test that gates the Santa bike unlock after an achievement (group 1). */
        public static String getSessionId() {
            return "ab_session_test";
        }

        /** The test that gates bonus rewards (groups 1-3 have none). */
        public static String getExperimentKey() {
            return "ab_experiment_test";
        }

        /** The pricing test of the shop texts (groups 1, 2). */
        public static String getPricingTest() {
            return "ab_pricing_test";
        }
    }

    /** The push API (token registration): client key, secret and region. */
    public static final class PushApi {
        private PushApi() {
        }

        public static String getKey() {
            return ServerSettings.get("push.api.key", "bikerace");
        }

        public static String getSecret() {
            return ServerSettings.get("push.api.secret", "bikerace-push");
        }

        public static String getRegion() {
            return ServerSettings.get("push.api.region", "us-east-1");
        }
    }

    /** The legacy push path: the queue friends' pushes go to, and the keys of its messages. */
    public static final class LegacyPush {
        private LegacyPush() {
        }

        public static String getQueueUrl() {
            return isSandbox()
                    ? ServerSettings.get("push.queue.sandbox", "https://queue.push-sandbox.example/push")
                    : ServerSettings.get("push.queue", "https://queue.push.example/push");
        }

        public static String getRegionName() {
            return ServerSettings.get("push.queue.region", "us-east-1");
        }

        /** The type's name in lower case; "unknown" for null. */
        public static String getTypeName(PushType type) {
            return type == null ? "unknown" : type.name().toLowerCase(java.util.Locale.US);
        }

        public static String getMessageKey() {
            return "message";
        }

        public static String getFriendIdKey() {
            return "friend_id";
        }

        public static String getFriendNameKey() {
            return "friend_name";
        }

        public static String getTypeKey() {
            return "type";
        }

        public static String getExtraKey() {
            return "extra";
        }

        public static String getDataKey() {
            return "data";
        }

        public static String getTypeOrdinalKey() {
            return "type_ordinal";
        }

        public static String getAppKey() {
            return "app";
        }
    }
}
