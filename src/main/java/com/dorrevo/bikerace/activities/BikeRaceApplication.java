package com.dorrevo.bikerace.activities;

import android.app.Application;
import android.content.ClipData;
import android.content.Context;
import android.util.Log;
import android.content.pm.PackageManager;

import com.amazon.aws.tvmclient.AmazonClientManager;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.MusicManager;
import com.dorrevo.bikerace.RatingManager;
import com.dorrevo.bikerace.ReviewStats;
import com.dorrevo.bikerace.abtest.ABTestManager;
import com.dorrevo.bikerace.bikeunlock.BikeUnlockManager;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.fest.FestManager;
import com.dorrevo.bikerace.gdpr.GdprManager;
import com.dorrevo.bikerace.giftcards.GiftCardManager;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.multiplayer.RecentBikesManager;
import com.dorrevo.bikerace.multiplayer.rooms.RoomsManager;
import com.dorrevo.bikerace.multiplayer.rooms.chat.ChatRoomManager;
import com.dorrevo.bikerace.ranking.RankingManager;
import com.dorrevo.bikerace.schedule.EventSchedule;
import com.dorrevo.bikerace.telesena.TeleSenaManager;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.testdrive.TestDriveManager;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.bikerace.imagecache.LevelIds;
import com.dorrevo.bikerace.tickets.TicketManager;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.clock.NtpTime;
import com.dorrevo.bikerace.session.GameSession;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.core.ServerSettings;

/**
 * The application (the manifest's android:name). onCreate sets up the managers that the screens
 * reach through their getInstance() before the first activity starts; the order follows what
 * each manager reads from the others when it is built.
 */
public class BikeRaceApplication extends Application {

    /** The A/B assignments; read through ServerSettings, so a run asks this machine. */
    private static final String AB_TEST_URL_KEY = "abtest";
    private static final String AB_TEST_CODE_ADDRESS = "http://127.0.0.1:8121/abtest";

    private MusicManager musicManager;

    private boolean emailEnabled;
    private boolean smsEnabled;
    private boolean moreEnabled;
    private boolean whatsAppEnabled;

    @Override
    public void onCreate() {
        super.onCreate();

        // Remote config and consent come first: the analytics tracker needs the consent helper,
        // and almost every manager reads AppRemoteConfig or AnalyticsTracker in its constructor.
        AppRemoteConfig.init(this);
        GdprManager.init(this);
        AnalyticsTracker.init(this, GdprManager.getInstance().getHelper());
        ReviewStats.init(this);

        // Default groups: ab_user_test group 2 keeps duels on without blocking the Santa bikes
        // (group 1 blocks them); group 0 of the other tests keeps gift cards, bonus rewards and
        // the plain shop prices.
        ABTestManager.builder(this, ServerSettings.get(AB_TEST_URL_KEY, AB_TEST_CODE_ADDRESS))
                .setLogger(AnalyticsTracker.getInstance())
                .addDefault(BuildFlags.SessionInfo.getUserId(), 2)
                .addDefault(BuildFlags.SessionInfo.getPlayerId(), 0)
                .addDefault(BuildFlags.SessionInfo.getSessionId(), 0)
                .addDefault(BuildFlags.SessionInfo.getExperimentKey(), 0)
                .addDefault(BuildFlags.SessionInfo.getPricingTest(), 0)
                .build()
                .refresh();

        GameProgress.init(this);
        CheatManager.init(this);
        RatingManager.init(this);
        NtpTime.refresh(this);

        VipManager.init(this);
        TicketManager.init(this);
        BikeUnlockManager.init(this);
        TestDriveManager.getInstance().init(this);
        UserRepository.getInstance().init(this);
        LevelIds.getInstance().load(this);

        MultiplayerManager.init(this);
        MultiplayerManager multiplayerManager = MultiplayerManager.getInstance();
        AmazonClientManager clientManager = multiplayerManager.getAwsClientManager();
        FestManager.init(this, clientManager, AppRemoteConfig.getInstance());
        RecentBikesManager.init(this);
        DuelManager.init(this);
        WorldCupManager.init(this);
        TeleSenaManager.init(this);
        // A card's grace counts from the first start (the kept activation date, in milliseconds).
        GiftCardManager.init(this, Long.parseLong(AnalyticsInfoRetriever.getActivationDate(this)));
        ChatRoomManager.init(this);
        RankingManager.init(this, multiplayerManager);
        RoomsManager.init(this, clientManager);
        EventSchedule.start();

        // No menu track is bundled (resource 0): the music setting is kept, nothing plays.
        musicManager = new MusicManager(this, 0);

        // What the share targets may offer on this device.
        PackageManager packageManager = getPackageManager();
        emailEnabled = true;
        moreEnabled = true;
        smsEnabled = packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        whatsAppEnabled = isPackageInstalled(packageManager, "com.whatsapp");
    }

    /**
     * Brings the network time and the remote config up to date for the screen that asks (owner
     * identifies it in the log), then runs onReady, if given.
     */
    public void initServices(Context context, Runnable onReady, int owner) {
        Log.d("BikeRaceApplication", "services for " + owner);
        NtpTime.refresh(context);
        AppRemoteConfig.load();
        if (onReady != null) {
            onReady.run();
        }
    }

    public GameSession getSession() {
        return GameSession.getInstance();
    }

    public MusicManager getMusicManager() {
        return musicManager;
    }

    public boolean isEmailEnabled() {
        return emailEnabled;
    }

    public boolean isSmsEnabled() {
        return smsEnabled;
    }

    public boolean isMoreEnabled() {
        return moreEnabled;
    }

    public boolean isWhatsAppEnabled() {
        return whatsAppEnabled;
    }

    /** Puts the text on the clipboard (API 11 and later). */
    public void copyText(String text) {
        android.content.ClipboardManager clipboard =
                (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
    }

    /** Puts the text on the clipboard through the pre-API-11 clipboard. */
    @SuppressWarnings("deprecation")
    public void copyTextLegacy(String text) {
        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }

    private static boolean isPackageInstalled(PackageManager packageManager, String packageName) {
        try {
            packageManager.getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
