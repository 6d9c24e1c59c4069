/*
 * Shows a horizontally scrolling list of world cards split into three tabs: main (basic worlds
 * plus the advanced pack, holiday pack and custom levels cards), premium and holiday. Taps lead to
 * level selection, the shop, custom levels or unlock dialogs. Card data lives in one static map of
 * shared WorldCard instances; each tab builds a WorldAdapter over its id array, and the adapter
 * fills in lock state, stars and click listener the first time the RecyclerView asks for a card.
 * The current tab is the shared state: back handling, the shop round trip and saved instance state
 * all carry its id (0, -2 or -1), and findTabById maps that id back to a tab. Locked worlds open a
 * WorldLockedDialog or VipDialog through createDialog and createDialogWithArgs, built from
 * LevelPresets requirements and the player's totals, while the gift card buttons are repainted on
 * creation, on resume and through a listener held between onResume and onPause.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.AppRemoteConfig;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.LevelPresets;
import com.dorrevo.bikerace.DebugFlags;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.activities.BitmapCache.BackgroundId;
import com.dorrevo.bikerace.activities.BaseActivity.DialogId;
import com.dorrevo.bikerace.ads.AdManager;
import com.dorrevo.bikerace.dialogs.VipDialog;
import com.dorrevo.bikerace.dialogs.WorldLockedDialog;
import com.dorrevo.bikerace.giftcards.GiftCard;
import com.dorrevo.bikerace.giftcards.GiftCardManager;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.user.UserRepository;
import com.dorrevo.bikerace.views.CustomLevelsCardHolder;
import com.dorrevo.bikerace.views.WorldCard;
import com.dorrevo.bikerace.views.WorldItemHolder;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.clock.NtpTime;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorldSelectionFragment extends BaseFragment {

    /**
     * Singleton fetched once when the fragment is constructed; its listener slot is taken in
     * onResume and released in onPause, so gift changes only repaint the buttons while this screen
     * is in the foreground.
     */
    private GiftCardManager giftCardManager = GiftCardManager.getInstance();
    /**
     * Handed to the CustomLevelsCardHolder the adapter creates for the custom levels card.
     */
    private Handler             mClickHandler;
    /**
     * Created with each view; onStop drops its pending messages and sets it to null.
     */
    private Handler             mainHandler;
    private MultiplayerManager playerStats;
    private GameProgress    profile;
    /**
     * World id whose card is drawn highlighted. -1 never matches, because prepareLevelWorld, the
     * only reader, handles every id except -2, -1 and 999.
     */
    private int             highlightedWorldId = -1;
    /**
     * Tab whose adapter is shown. It is read by the back button, the shop button, saved state and
     * getBackgroundType, and set by selectTab and by the restore paths in onCreateView and
     * onActivityCreated.
     */
    private Tab currentTab;

    /**
     * Rebuilt in every onCreateView in the order main, premium, holiday; findTabById and
     * findTabByWorld fall back to element 0, so the main tab must stay first.
     */
    private List<Tab> tabs;

    private RecyclerView worldList;
    private ArrayList<ImageView> cardImages;
    /**
     * Kept as a final field so the same instance is registered in onResume; each callback repaints
     * the gift buttons from the current usable cards.
     */
    private final GiftCardManager.Listener giftListener = new GiftCardManager.Listener() {
        @Override
        public void onCardsChanged() {
            updateGiftButtons();
        }
    };
    /**
     * World id to scroll to on resume. It stays 0 unless the launching intent names a world with
     * pack 0, and 0 matches no card, so then no scroll happens.
     */
    private int initialWorldId;
    /**
     * Replaces the MainMenu_Root container with a fresh MainMenuFragment; does nothing once the
     * fragment has no activity.
     */
    private void showMainMenu() {
        MainMenuFragment menu = new MainMenuFragment();
        if (baseActivity != null)
        {
            baseActivity.showFragment(R.id.MainMenu_Root, menu);
        }
    }

    /**
     * Linear search by tab id (main 0, premium -2, holiday -1). Any other id yields the main tab
     * instead of null, so callers never have to check the result.
     */
    private Tab findTabById(int tabId) {
        for(Tab tab : tabs) {
            if (tab.getTabId() == tabId) {
                return tab;
            }
        }
        return tabs.get(0);
    }

    /**
     * Only the basic ids 1 to 6 count for the main tab, so a pack or custom levels id such as 999
     * matches no tab and falls back to the main tab, whose adapter still holds those cards.
     * Example: 8 gives the premium tab, 20 the holiday tab.
     */
    private Tab findTabByWorld(int worldId) {
        for(Tab tab : tabs) {
            if (tab.containsWorld(worldId)) {
                return tab;
            }
        }
        return tabs.get(0);
    }

    /**
     * A group of world cards with its own adapter, background and id. onSelected is what the back
     * button does while the tab is current, and selectTab makes the tab current.
     */
    private abstract class Tab {
        /**
         * Swaps the shared RecyclerView over to this tab's adapter and, if worldId is one of its
         * cards, jumps there without animation. Nothing changes, not even currentTab, when the
         * fragment has no activity.
         */
        public void selectTab(int worldId, boolean animated) {
            if (baseActivity != null) {
                baseActivity.applyBackground(getBackgroundId());
                currentTab = this;
                WorldAdapter adapter = getAdapter();
                worldList.setAdapter(adapter);
                // Index in this tab's adapter, not a world id; -1 when the world is not one of its
                // cards, and then no scroll is posted.
                int index = adapter.indexOfWorld(worldId);
                if (index >= 0) {
                    scrollToWorld(index, false);
                }
            }
        }

        protected abstract WorldAdapter getAdapter();
        protected abstract boolean containsWorld(int worldId);
        protected abstract BackgroundId getBackgroundId();
        protected abstract int getTabId();
        protected abstract void onSelected();
    }

    /**
     * Default tab with id 0; going back from it leaves for the main menu.
     */
    private class MainTab extends Tab {
        /**
         * Membership uses the six basic ids only, although the adapter below also shows the pack
         * and custom levels cards.
         */
        private List<Integer> worldIds = Arrays.asList(basicWorldIds);
        /**
         * Cards 1 to 6 followed by -2, -1 and 999, nine in all, built when the tab object is
         * created.
         */
        private WorldAdapter adapter = createWorldAdapter(concatArrays(basicWorldIds, packWorldIds));

        @Override
        protected void onSelected() {
            showMainMenu();
        }

        @Override
        protected WorldAdapter getAdapter() {
            return adapter;
        }

        @Override
        protected boolean containsWorld(int worldId) {
            return worldIds.contains(worldId);
        }

        @Override
        protected BackgroundId getBackgroundId() {
            return BackgroundId.DEFAULT;
        }

        @Override
        protected int getTabId() {
            return 0;
        }
    }

    /**
     * Tab id -2, listing worlds 7 to 12, 24 and 25 in its own adapter; it is reached through the
     * advanced pack card.
     */
    private class PremiumTab extends Tab {
        private List<Integer> worldIds = Arrays.asList(premiumWorldIds);
        private WorldAdapter adapter = createWorldAdapter(premiumWorldIds);

        @Override
        protected WorldAdapter getAdapter() {
            return adapter;
        }

        @Override
        protected boolean containsWorld(int worldId) {
            return worldIds.contains(worldId);
        }

        @Override
        protected BackgroundId getBackgroundId() {
            return BackgroundId.DEFAULT;
        }

        @Override
        protected int getTabId() {
            return -2;
        }

        @Override
        protected void onSelected() {
            // Back from the premium tab returns to the main tab and scrolls to the advanced pack
            // card, whose world id -2 equals this tab's id. Traced: -2 sits at index 6 of the nine
            // main cards, so scrollToWorld targets position 7.
            findTabById(0).selectTab(getTabId(), true);
        }
    }

    /**
     * Tab id -1 with the twelve holiday worlds; it is reached through the holiday pack card while
     * that card is open.
     */
    private class HolidayTab extends Tab {
        private List<Integer> worldIds = Arrays.asList(holidayWorldIds);
        private WorldAdapter adapter = createWorldAdapter(holidayWorldIds);

        @Override
        protected WorldAdapter getAdapter() {
            return adapter;
        }

        @Override
        protected boolean containsWorld(int worldId) {
            return worldIds.contains(worldId);
        }

        @Override
        protected BackgroundId getBackgroundId() {
            return BackgroundId.DEFAULT;
        }

        @Override
        protected int getTabId() {
            return -1;
        }

        @Override
        protected void onSelected() {
            // Same return path for the holiday tab: its id -1 is the holiday pack card's world id,
            // at index 7 of the main cards, giving scroll position min(8, 8) = 8.
            findTabById(0).selectTab(getTabId(), true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.world, container, false);
        super.onCreateView(inflater,container,savedInstanceState);

        try
        {
            profile = GameProgress.getInstance();
            playerStats = MultiplayerManager.getInstance();
            mainHandler = new Handler();
            mClickHandler = new Handler();
            cardImages = new ArrayList<>();
            worldList = (RecyclerView) rootView.findViewById(R.id.World_RecyclerView);

            // New tab objects mean new adapters over the same static cards; the WorldAdapter
            // constructor clears each card's loaded flag, so lock state and stars are recomputed
            // for every new view.
            tabs = new ArrayList<>();
            tabs.add(new MainTab());
            tabs.add(new PremiumTab());
            tabs.add(new HolidayTab());
            currentTab = tabs.get(0);
            highlightedWorldId = -1;

            // If there's storage bundle, use it
            Class<?> callingActivity = null;
            // Defaults for a restored or extra-less start: no target world, no highlight and no
            // calling activity, so the interstitial check below can pass.
            initialWorldId = 0;
            // After recreation only the tab id is read back from the saved bundle; the world
            // target and highlight keep their defaults.
            if (savedInstanceState != null) {
                ActivityIntents.ExtrasReader extrasReader = new ActivityIntents.ExtrasReader(savedInstanceState);
                currentTab = findTabById(extrasReader.getWorldPackSelected());
            }
            else {
                Bundle bundle = baseActivity.getIntent().getExtras();
                // The reader is built before the null check, but values are read from it only when
                // the intent had extras.
                ActivityIntents.ExtrasReader extras = new ActivityIntents.ExtrasReader(bundle);
                if (bundle != null) {
                    // Pack id 0 means the main tab was requested, so the tab is derived from the
                    // world id instead; for example, world 9 selects the premium tab and
                    // initialWorldId becomes 9.
                    if (extras.getWorldPackSelected() == 0) { // Bonus world not selected
                        initialWorldId = extras.getWorldSelected();
                        currentTab = findTabByWorld(initialWorldId);
                    }
                    else {
                        currentTab = findTabById(extras.getWorldPackSelected());
                    }
                    callingActivity = extras.getCallingActivity();
                    // Stored for prepareLevelWorld, which marks the matching card highlighted when
                    // the adapter first prepares it.
                    highlightedWorldId = extras.getWorldHighlight();
                }
            }

            View button = rootView.findViewById(R.id.World_ButtonBack);
            button.setOnClickListener(onBackClick);

            button = rootView.findViewById(R.id.World_ButtonShop);
            // When the shop is disabled the button is INVISIBLE rather than GONE, so it keeps its
            // space in the layout and gets no listener.
            if (BuildFlags.isShopEnabled()) {
                button.setOnClickListener(onShopClick);
                button.setVisibility(View.VISIBLE);
            }
            else {
                button.setVisibility(View.INVISIBLE);
            }

            // An interstitial opens only when the calling-activity extra is not
            // InterstitialActivity and the ad manager reports one ready and allowed;
            // openInterstitial finishes this activity and forwards the world and highlight ids.
            AdManager adManager = AdManager.getInstance();

            // Open up interstitial
            if (callingActivity != InterstitialActivity.class && adManager.isInterstitialReady() && adManager.isInterstitialAllowed()) {
                openInterstitial(initialWorldId, highlightedWorldId);
            }

            // Reads the gift views from rootView, so it can only run after the layout has been
            // inflated above.
            updateGiftButtons();
        }
        catch (Exception e)
        {
            // Any failure while building the screen is logged and handled like a back press:
            // closeScreen runs the current tab's onSelected, or shows the main menu if currentTab
            // is still null.
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            closeScreen();
        }
        catch (Error err)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", err);
            // Errors are logged and rethrown, while exceptions are only logged.
            throw err;
        }

        return rootView;
    }

    @Override
    public void onStart() {
        try
        {
            super.onStart();
            // Remote config polling runs between onStart and onStop, where stopPolling is called.
            AppRemoteConfig.getInstance().startPolling();
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(),"onStart", e);
        }
        catch (Error err)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(),"onStart", err);
            throw err;
        }
    }

    @Override
    public void onResume() {
        try
        {
            super.onResume();
            AdManager.getInstance().resume();

            BikeRaceApplication app = (BikeRaceApplication)baseActivity.getApplication();

            // Buttons are repainted before the listener is registered, so changes made while
            // paused are picked up here and later ones arrive through giftListener.
            updateGiftButtons();
            giftCardManager.setListener(giftListener);

            // Music resumes here only when the window already has focus; otherwise
            // onWindowFocusChanged resumes it once focus arrives while the activity is resumed.
            if (baseActivity.hasWindowFocus())
            {
                app.getMusicManager().resumeMusic();
            }

            // The layout manager and adapter are set on every resume because onStop detaches the
            // adapter. Reattaching the same adapter does not prepare its cards again, since their
            // loaded flags stay set.
            setupRecyclerView(currentTab.getAdapter());

            // Scrolls to the intent's world; initialWorldId 0 matches no card, so restored or
            // extra-less starts leave the list where the adapter put it.
            int index = currentTab.getAdapter().indexOfWorld(initialWorldId);
            if (index >= 0) {
                scrollToWorld(index, false);
            }

            // The timed VIP offer: once per offer interval while the player is no subscriber.
            VipManager vipManager = VipManager.getInstance();
            if (vipManager.isOfferDue() || vipManager.shouldShowPromo()) {
                // The show time is recorded before the dialog opens, taken from NtpTime rather
                // than the device clock.
                vipManager.setLastShownTime(NtpTime.currentTime().getTime());
                baseActivity.showVipDialog();
            }
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(),"onResume", e);
        }
        catch (Error err)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(),"onResume", err);
            throw err;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Releases the listener slot taken in onResume so gift changes do not touch the views
            // while paused; failures are only printed.
            giftCardManager.clearListener();
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean handlesOpenApp()
    {
    	return false;
    }

    @Override
    public boolean handlesCloseApp() {
        return false;
    }

    @Override
    public void onOpenApp()
    {
        UserRepository.getInstance().setCurrentUser(null);
    }

    @Override
    public void onCloseApp() {
        AdManager.getInstance().setAdsEnabled(false);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (baseActivity != null) {
            // Resumes music only when the activity is resumed and the window has just gained
            // focus; losing focus changes nothing here.
            if (baseActivity.isActivityResumed() && hasFocus)
            {
                ((BikeRaceApplication) baseActivity.getApplication()).getMusicManager().resumeMusic();
            }
        }
    }

    /**
     * Back goes through the current tab: the main tab leaves for the main menu, while the premium
     * and holiday tabs return to the main tab at their pack card.
     */
    private final View.OnClickListener onBackClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (currentTab != null) {
                currentTab.onSelected();
            }
            else {
                showMainMenu();
            }
        }
    };

    @Override
    public void closeScreen()
    {
        // Reuses the back handler; passing a null view works because onBackClick never reads it.
        onBackClick.onClick(null);
    }

    /**
     * Opens the shop and finishes this activity. The extras ask the shop to return to
     * MainActivity's world selection with the current tab's id, which onCreateView reads back
     * through getWorldPackSelected.
     */
    private final View.OnClickListener onShopClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (baseActivity != null)
            {
                Bundle bundle = new ActivityIntents.ExtrasBuilder()
                        .withReturnToActivity(MainActivity.class)
                        .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                        .withWorldPackSelected(currentTab.getTabId())
                        .getBundle();
                Intent shopActivity = new Intent();
                shopActivity.setClass(v.getContext(), ShopActivity.class);
                shopActivity.putExtras(bundle);

                baseActivity.startActivityAndFinish(shopActivity,R.anim.fade_in_transiction,R.anim.fade_out_transiction);
            }
        }
    };

    /**
     * Custom levels card tap: opens CustomLevelsActivity with no extras and finishes this
     * activity.
     */
    private final View.OnClickListener onCustomLevelsClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (baseActivity != null)
            {
                Intent i = new Intent();
                i.setClass(v.getContext(), CustomLevelsActivity.class);

                baseActivity.startActivityAndFinish(i,R.anim.fade_in_transiction,R.anim.fade_out_transiction);
            }
        }
    };


    /**
     * Advanced pack card tap: selects the premium tab at its first world 7, index 0, which
     * scrollToWorld turns into position 1.
     */
    private final View.OnClickListener onPremiumTabClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            findTabById(-2).selectTab(premiumWorldIds[0], true);
        }
    };

    /**
     * Holiday pack card tap while the pack is open: selects the holiday tab at world 23, its first
     * card at index 0, so position 1.
     */
    private final View.OnClickListener onHolidayTabClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            findTabById(-1).selectTab(holidayWorldIds[0], true);
        }
    };

    /**
     * Lock dialog's path back to the main menu, with nothing disposed first.
     */
    private final View.OnClickListener onMainMenuClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (baseActivity != null)
            {
                MainMenuFragment menu = new MainMenuFragment();
                baseActivity.showFragment(R.id.MainMenu_Root, menu);
            }
        }
    };

    /**
     * Like onMainMenuClick, but first disposes the multiplayer manager held in playerStats.
     */
    private final View.OnClickListener onMainMenuCloseClick = new View.OnClickListener() {

        @Override
        public void onClick(View v)
        {
            if (baseActivity != null)
            {
                if (playerStats != null)
                {
                    playerStats.dispose();
                }

                MainMenuFragment menu = new MainMenuFragment();

                baseActivity.showFragment(R.id.MainMenu_Root, menu);
            }
        }
    };

    /**
     * Subscription button handler for VipDialog and WorldLockedDialog; each instance carries one
     * product id read from a string resource.
     */
    private class ShopItemClickListener implements View.OnClickListener
    {
        private String text = null;

        public ShopItemClickListener(int textResource)
        {
            try
            {
                // Resolved once at construction; on failure text stays null and the shop receives
                // a null offer id.
                text = getResources().getString(textResource);
            } catch (Exception e)
            {
                e.printStackTrace();
                text = null;
            }
        }

        @Override
        public void onClick(View v)
        {
            if (baseActivity != null)
            {
                Bundle bundle = new ActivityIntents.ExtrasBuilder()
                        .withReturnToActivity(MainActivity.class)
                        .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                        .withGameType(GameController.GameType.SINGLE_PLAYER)
                        .withShopOfferId(text)
                        .getBundle();
                Intent shopActivity = new Intent();
                shopActivity.setClass(baseActivity, ShopActivity.class);
                shopActivity.putExtras(bundle);

                // Opening the shop from a subscription button records the same VIP last-shown time
                // that onResume sets before showing the offer.
                VipManager.getInstance().setLastShownTime(NtpTime.currentTime().getTime());

                baseActivity.startActivityAndFinish(shopActivity, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
            }
        }
    }

    /**
     * Click handler for locked cards. Subscribers get no reaction; for everyone else, VIP mode
     * shows the VIP offer for this world and non-VIP mode shows the world's lock dialog.
     */
    private class UnlockClickListener implements View.OnClickListener {
        private int worldId = -1;
        public UnlockClickListener(int worldId) {
            this.worldId = worldId;
        }

        @Override
        public void onClick(View v) {
            if (baseActivity != null) {
                VipManager vipManager = VipManager.getInstance();
                if (vipManager.isVipEnabled()) {
                    if (!vipManager.isSubscriber()) {
                        baseActivity.showVipForWorld(this.worldId);
                    }
                }
                else if (!vipManager.isSubscriber()) {
                    // The world id doubles as the dialog id; createDialog takes such an id as its
                    // world id, so -1 from the holiday pack card builds the lock dialog with world
                    // 13's requirements.
                    baseActivity.showDialogById(worldId);
                }
            }
        }
    }

    /**
     * Open world tap: opens LevelSelectionActivity for this world and finishes this activity.
     */
    private class LevelClickListener implements View.OnClickListener {
        private int worldId = -1;
        public LevelClickListener(int worldId) {
            this.worldId = worldId;
        }

        @Override
        public void onClick(View v) {
            if (baseActivity != null) {
                Intent i = new Intent();
                i.setClass(v.getContext(), LevelSelectionActivity.class);
                Bundle bundle = new ActivityIntents.ExtrasBuilder()
                        .withWorldSelected(worldId)
                        .getBundle();
                i.putExtras(bundle);
                baseActivity.startActivityAndFinish(i, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
            }
        }
    }

    /**
     * Display order of each tab's cards; every id here needs an entry in worldCards, or
     * collectWorlds adds null to the adapter's list.
     */
    private static Integer[] basicWorldIds;
    private static Integer[] premiumWorldIds;
    private static Integer[] packWorldIds;
    private static Integer[] holidayWorldIds;
    /**
     * One card per world id, shared by every adapter and every fragment instance; the map itself
     * is read-only, but the WorldCard objects are changed when adapters prepare them.
     */
    private static Map<Integer, WorldCard> worldCards;
    static {
        Map<Integer, WorldCard> cards= new HashMap<>();
        // Basic worlds
        cards.put(1, new WorldCard(1, R.drawable.world_01_default, R.drawable.world_01_pressed, false, 24, false, false, false, false, false));
        cards.put(2, new WorldCard(2, R.drawable.world_02_default, R.drawable.world_02_pressed, true, 24, false, false, false, false, false));
        cards.put(3, new WorldCard(3, R.drawable.world_03_default, R.drawable.world_03_pressed, true, 24, false, false, false, false, false));
        cards.put(4, new WorldCard(4, R.drawable.world_04_default, R.drawable.world_04_pressed, true, 24, false, false, false, false, false));
        cards.put(5, new WorldCard(5, R.drawable.world_05_default, R.drawable.world_05_pressed, true, 24, false, false, false, false, false));
        cards.put(6, new WorldCard(6, R.drawable.world_06_default, R.drawable.world_06_pressed, true, 24, false, false, false, false, false));
        // Advanced worlds
        cards.put(7, new WorldCard(7, R.drawable.world_01_default, R.drawable.world_01_pressed, true, 24, false, false, true, false, false));
        cards.put(8, new WorldCard(8, R.drawable.world_02_default, R.drawable.world_02_pressed, true, 24, false, false, true, false, false));
        cards.put(9, new WorldCard(9, R.drawable.world_03_default, R.drawable.world_03_pressed, true, 24, false, false, true, false, false));
        cards.put(10, new WorldCard(10, R.drawable.world_04_default, R.drawable.world_04_pressed, true, 24, false, false, true, false, false));
        cards.put(11, new WorldCard(11, R.drawable.world_05_default, R.drawable.world_05_pressed, true, 24, false, false, true, false, false));
        cards.put(12, new WorldCard(12, R.drawable.world_06_default, R.drawable.world_06_pressed, true, 24, false, false, true, false, false));
        // Challenge worlds
        cards.put(24, new WorldCard(24, R.drawable.world_01_default, R.drawable.world_01_pressed, true, 24, false, false, false, true, false));
        cards.put(25, new WorldCard(25, R.drawable.world_02_default, R.drawable.world_02_pressed, true, 24, false, false, false, true, false));
        // Holiday worlds
        cards.put(23, new WorldCard(23, R.drawable.christmas_level_card_default, R.drawable.christmas_level_card_pressed, false, 24, false, true, false, false, false));
        cards.put(22, new WorldCard(22, R.drawable.world_julyfourth_default, R.drawable.world_julyfourth_pressed, false, 24, false, true, false, false, false));
        cards.put(26, new WorldCard(26, R.drawable.christmas_stage_default, R.drawable.christmas_stage_pressed, false, 24, false, false, false, false, false));
        cards.put(21, new WorldCard(21, R.drawable.world_bikebowl_default, R.drawable.world_bikebowl_pressed, false, 24, false, false, false, false, false));
        cards.put(20, new WorldCard(20, R.drawable.world_holiday_default, R.drawable.world_holiday_pressed, false, 24, false, false, false, false, false));
        cards.put(19, new WorldCard(19, R.drawable.world_easter_default, R.drawable.world_easter_pressed, false, 24, false, false, false, false, false));
        cards.put(18, new WorldCard(18, R.drawable.beach_racing_default, R.drawable.beach_racing_pressed, false, 24, false, false, false, false, false));
        cards.put(17, new WorldCard(17, R.drawable.world_thanksgiving_default, R.drawable.world_thanksgiving_pressed, false, 24, false, false, false, false, false));
        cards.put(16, new WorldCard(16, R.drawable.world_halloween_default, R.drawable.world_halloween_pressed, false, 24, false, false, false, false, false));
        cards.put(15, new WorldCard(15, R.drawable.world_special_tracks_default, R.drawable.world_special_tracks_pressed, false, 24, false, false, false, false, false));
        cards.put(13, new WorldCard(13, R.drawable.world_holiday1_default, R.drawable.world_holiday1_pressed, false, 24, false, false, false, false, false));
        cards.put(14, new WorldCard(14, R.drawable.world_holiday2_default, R.drawable.world_holiday2_pressed, false, 24, false, false, false, false, false));
        // Levels pack
        cards.put(-1, new WorldCard(-1, R.drawable.unique, R.drawable.unique_pressed, false, 72, true, true, false, false, false));
        // The 192 here equals what prepareBonusWorld sets as maxStars: 8 premium worlds × 8 × 3.
        cards.put(-2, new WorldCard(-2, R.drawable.world_pack_advanced_default, R.drawable.world_pack_advanced_pressed, false, 192, false, false, false, false, false));
        // Custom levels (world 999): the screen itself sends a player below its star limit back
        cards.put(999, new WorldCard(999, R.drawable.world_special_tracks_default, R.drawable.world_special_tracks_pressed, false, 0, true, false, false, false, false));
        // Wrap in unmodifiable map
        worldCards = Collections.unmodifiableMap(cards);

        // Array order is display order; the basic worlds and the pack ids together make the main
        // tab, so the pack cards come after world 6.
        basicWorldIds = new Integer[] {1, 2, 3, 4, 5, 6};
        premiumWorldIds = new Integer[] { 7, 8, 9, 10, 11, 12, 24, 25 };
        holidayWorldIds = new Integer[] { 23, 22, 26, 21, 20, 19, 18, 17, 16, 15, 13, 14 };
        // -2 and -1 equal the premium and holiday tab ids, which lets back navigation from those
        // tabs land on their pack card in the main tab.
        packWorldIds = new Integer[] {-2, -1, 999 };
    }

    private void setupRecyclerView(WorldAdapter adapter) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(baseActivity, LinearLayoutManager.HORIZONTAL, false);
        worldList.setLayoutManager(layoutManager);
        worldList.setHasFixedSize(true);
        worldList.setAdapter(adapter);
        // Keeps 20 item views off screen, more than any tab's card count (9, 8 and 12), so a tab's
        // cards can stay bound while scrolling.
        worldList.setItemViewCacheSize(20);
        worldList.setDrawingCacheEnabled(true);
        worldList.setDrawingCacheQuality(RecyclerView.DRAWING_CACHE_QUALITY_HIGH);
    }
    /**
     * Adapter over one tab's shared cards; each card is prepared lazily, at most once per adapter
     * instance.
     */
    public class WorldAdapter extends RecyclerView.Adapter<WorldItemHolder> {

        @Override
        public int getItemViewType(int position) {
            WorldCard world = getWorldAt(position);
            // Each world id is its own view type, so a holder is only reused for the same card;
            // asking for the type also prepares the card through getWorldAt.
            return world.worldId;
        }

        @Override
        public WorldItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();

            View v;
            WorldItemHolder holder;
            // 999 gets a CustomLevelsCardHolder wired to mClickHandler, -1 the holiday layout, and
            // every other id, including the advanced pack card -2, the standard layout.
            switch (viewType) {
                case 999: // custom levels card
                    v = LayoutInflater.from(context).inflate(R.layout.world_item_view, parent, false);
                    if (baseActivity != null) {
                        baseActivity.setDefaultLayoutFont(v);
                    }
                    holder = new CustomLevelsCardHolder(v, mClickHandler);
                    break;
                case -1: // holiday pack card
                    v = LayoutInflater.from(context).inflate(R.layout.world_item_view_holiday, parent, false);
                    holder = new WorldItemHolder(v);
                    break;
                default:
                    v = LayoutInflater.from(context).inflate(R.layout.world_item_view, parent, false);
                    holder = new WorldItemHolder(v);
                    break;
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(WorldItemHolder holder, final int position) {
            if (baseActivity != null) {
                WorldCard world = getWorldAt(position);
                // Binding is skipped when the fragment has no activity, leaving the holder as
                // created or last reset.
                holder.bind(baseActivity.getApplicationContext(), world);
            }
        }

        @Override
        public int getItemCount() {
            return worlds.size();
        }

        /**
         * Linear search by world id; -1 when absent, which callers use to skip scrolling.
         */
        public int indexOfWorld(int worldId) {
            for(int index = 0; index < worlds.size(); index++) {
                if (worlds.get(index).worldId == worldId) {
                    return index;
                }
            }
            return -1;
        }

        /**
         * Clearing loaded makes a new adapter prepare every card again, because the WorldCard
         * objects come from the static map and may still be loaded from an earlier view.
         */
        public WorldAdapter(List<WorldCard> worlds)
        {
            this.worlds = worlds;
            for(WorldCard world : worlds) {
                world.loaded = false;
            }
        }

        /**
         * Fills in a card on first access, choosing the preparation by world id; later calls
         * return it unchanged until a new adapter is built.
         */
        private WorldCard getWorldAt(int position) {
            WorldCard world = worlds.get(position);
            if (!world.loaded) {
                switch (world.worldId) {
                    case -2: // advanced pack card
                        prepareBonusWorld(world);
                        break;
                    case -1: // holiday pack card
                        prepareHolidayWorld(world);
                        break;
                    case 999: // custom levels card
                        world.clickListener = onCustomLevelsClick;
                        break;
                    default:
                        prepareLevelWorld(world);
                        break;
                }

                // Set even when prepareLevelWorld only hid the card, so a disabled world is not
                // checked again.
                world.loaded = true;
            }
            return world;
        }

        @Override
        public void onViewRecycled(WorldItemHolder holder) {
            super.onViewRecycled(holder);
            // Resets the holder before RecyclerView reuses it for the same card type.
            holder.reset();
        }

        private List<WorldCard> worlds;
    }

    /**
     * Coin requirement, read from the preset's xOffset field. Any exception during the lookup or
     * field read yields 0, which canUnlockWorld treats as met.
     */
    private int getRequiredCoins(int worldId) {
        int required = 0;
        try {
            required = LevelPresets.getPreset(worldId).xOffset;
        }
        catch (Exception e) {
            //Ignore
        }
        return required;
    }

    /**
     * Skill point requirement from the preset's yOffset; 0 on any exception.
     */
    private int getRequiredSkillPoints(int worldId) {
        int required = 0;
        try {
            required = LevelPresets.getPreset(worldId).yOffset;
        }
        catch (Exception e) {
            //Ignore
        }
        return required;
    }

    /**
     * Star requirement from the preset's unlockLevel; 0 on any exception.
     */
    private int getRequiredStars(int worldId) {
        int required = 0;
        try {
            required = LevelPresets.getPreset(worldId).unlockLevel;
        }
        catch (Exception e) {
            //Ignore
        }
        return required;
    }

    /**
     * Medal requirement from the preset's price; 0 on any exception.
     */
    private int getRequiredMedals(int worldId) {
        int required = 0;
        try {
            required = LevelPresets.getPreset(worldId).price;
        }
        catch (Exception e) {
            //Ignore
        }
        return required;
    }

    private void scrollToWorld(final int index, final boolean animated) {
        // The target is one past the adapter index, capped at the
        // last item, e.g. index 3 of 8 cards gives 4 and index 7 gives 7. With an empty adapter
        // the cap gives -1.
        final int position = Math.min(index + 1, worldList.getAdapter().getItemCount() - 1);
        // Posted so the scroll runs after the pending layout; the captured position uses the item
        // count at call time.
        worldList.post(new Runnable() {
            @Override
            public void run() {
                LinearLayoutManager layoutManager = (LinearLayoutManager) worldList.getLayoutManager();
                if (animated) {
                    layoutManager.smoothScrollToPosition(worldList, null, position);
                }
                else {
                    // Places the target item's start edge half the root view's width from the
                    // list's start.
                    int offset = rootView.getWidth() / 2;
                    layoutManager.scrollToPositionWithOffset(position, offset);
                }
            }
        });
    }

    /**
     * Repeats the tab restore from onCreateView on recreation; a failure is logged as an exception
     * and the tab chosen earlier is kept.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState != null) {
            try {
                ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(savedInstanceState);
                currentTab = findTabById(reader.getWorldPackSelected());
            }
            catch (Exception e) {
                AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onActivityCreated", e);
            }
            catch (Error err) {
                AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onActivityCreated", err);
                throw err;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        try
        {
            if (outState != null) {
                // Writes the current tab id into the outgoing bundle so onCreateView and
                // onActivityCreated pick the same tab after recreation.
                ActivityIntents.ExtrasBuilder builder = new ActivityIntents.ExtrasBuilder(outState);
                builder.withWorldPackSelected(currentTab.getTabId());
                outState = builder.getBundle();
            }
            super.onSaveInstanceState(outState);
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onSaveInstanceState", e);
        }
        catch (Error err)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onSaveInstanceState", err);
            throw err;
        }
    }

    /**
     * Builds a dialog for the given id, or returns null when the fragment is detached. With VIP
     * enabled only the VIP dialog id yields a dialog and any other id gives null; with VIP
     * disabled any id is taken as a world id and gets a WorldLockedDialog.
     */
    @Override
    public Dialog createDialog(int worldId) {
        Dialog result = null;

        if (baseActivity != null && isAdded()) {
            GameProgress profile = GameProgress.getInstance();
            VipManager vipManager = VipManager.getInstance();
            // In VIP mode the id is compared with the VIP dialog ordinal, so world ids and dialog
            // ids share one number space here.
            if (vipManager.isVipEnabled()) {
                if (worldId == DialogId.VIP.ordinal()) {
                    ShopItemClickListener weeklyListener = new ShopItemClickListener(R.string.Shop_Item_Subscription0_ID);
                    ShopItemClickListener monthlyListener = new ShopItemClickListener(R.string.Shop_Item_Subscription1_ID);
                    ShopItemClickListener yearlyListener = new ShopItemClickListener(R.string.Shop_Item_Subscription2_ID);

                    result = new VipDialog(baseActivity,
                            weeklyListener,
                            monthlyListener,
                            yearlyListener,
                            "WorldSelection");
                }
            }
            else {
                String productId = null;
                // Product ids exist only for worlds 2 to 12 and 24; any other id, such as 25 or
                // -1, leaves productId null, which disables purchase in the dialog.
                switch (worldId) {
                    case 2:
                        productId = getResources().getString(R.string.Shop_Item_World2_ID);
                        break;
                    case 3:
                        productId = getResources().getString(R.string.Shop_Item_World3_ID);
                        break;
                    case 4:
                        productId = getResources().getString(R.string.Shop_Item_World4_ID);
                        break;
                    case 5:
                        productId = getResources().getString(R.string.Shop_Item_World5_ID);
                        break;
                    case 6:
                        productId = getResources().getString(R.string.Shop_Item_World6_ID);
                        break;
                    case 7:
                        productId = getResources().getString(R.string.Shop_Item_World7_ID);
                        break;
                    case 8:
                        productId = getResources().getString(R.string.Shop_Item_World8_ID);
                        break;
                    case 9:
                        productId = getResources().getString(R.string.Shop_Item_World9_ID);
                        break;
                    case 10:
                        productId = getResources().getString(R.string.Shop_Item_World10_ID);
                        break;
                    case 11:
                        productId = getResources().getString(R.string.Shop_Item_World11_ID);
                        break;
                    case 12:
                        productId = getResources().getString(R.string.Shop_Item_World12_ID);
                        break;
                    case 24:
                        productId = getResources().getString(R.string.Shop_Item_World24_ID);
                        break;
                }

                // Non-advance mode, so no subscription listeners are passed.
                result = buildWorldDialog(worldId, productId, false);
            }
        }

        return result;
    }

    /**
     * Base class dialogs take precedence; this adds only the VIP dialog id, built as an
     * advance-mode lock dialog for the world named in args.
     */
    @Override
    public Dialog createDialogWithArgs(int id, Bundle args) {
        Dialog result = super.createDialogWithArgs(id, args);
        if (result != null) {
            return result;
        }

        try
        {
            if (isAdded() && id == DialogId.VIP.ordinal()) {
                // Null args throw here; the exception is logged and null is returned.
                int worldId = args.getInt("com.dorrevo.bikerace.WorldSelected");
                // No product id, so purchase is disabled and only the subscription buttons lead to
                // the shop.
                result = buildWorldDialog(worldId, null, true);
            }
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(),"onCreateDialog", e);
        }
        catch (Error err)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(),"onCreateDialog", err);
            throw err;
        }

        return result;
    }

    /**
     * Collects requirements and current totals for a WorldLockedDialog. advanceMode adds three
     * subscription handlers, and the purchase handler acts only when a product id exists and
     * purchases are enabled.
     */
    private Dialog buildWorldDialog(int worldId, String productId, boolean advanceMode) {
        Dialog dialog;
        MultiplayerManager multiplayerStats = MultiplayerManager.getInstance();

        int coinsRequired = 0;
        int skillPointsRequired = 0;
        int totalStarsRequired = 0;
        int medalsRequired = 0;
        // Positive ids use their own preset and -1 borrows world 13's; any other id, such as 0 or
        // -2, leaves every requirement at 0.
        if (worldId > 0) {
            coinsRequired = getRequiredCoins(worldId);
            skillPointsRequired = getRequiredSkillPoints(worldId);
            totalStarsRequired = getRequiredStars(worldId);
            medalsRequired = getRequiredMedals(worldId);
        }
        else if (worldId == -1) {
            coinsRequired = getRequiredCoins(13);
            skillPointsRequired = getRequiredSkillPoints(13);
            totalStarsRequired = getRequiredStars(13);
            medalsRequired = getRequiredMedals(13);
        }

        ShopItemClickListener weeklyListener = null;
        ShopItemClickListener monthlyListener = null;
        ShopItemClickListener yearlyListener = null;
        if (advanceMode) {
            weeklyListener = new ShopItemClickListener(R.string.Shop_Item_Subscription0_ID);
            monthlyListener = new ShopItemClickListener(R.string.Shop_Item_Subscription1_ID);
            yearlyListener = new ShopItemClickListener(R.string.Shop_Item_Subscription2_ID);
        }

        // Example: world 25 has no product id, so purchaseEnabled is false whatever the debug flag
        // says.
        boolean purchaseEnabled = productId != null && !productId.equals("") && DebugFlags.isPurchaseEnabled();
        // Worlds 10, 9 and 11 are tied to the SILVER, NINJA and BEAT bikes; the dialog receives
        // both the flag and the bike state for each.
        boolean premiumLocked = worldId == 10;
        boolean premium2Locked = worldId == 9;
        boolean premium3Locked = worldId == 11;
        dialog = new WorldLockedDialog(
                advanceMode,
                baseActivity,
                coinsRequired,
                profile.getTotalStars(),
                skillPointsRequired,
                multiplayerStats.getSkillPoints(),
                totalStarsRequired,
                multiplayerStats.getStars(),
                medalsRequired,
                multiplayerStats.getMedals(),

                premiumLocked,
                profile.isBikeAvailable(Bike.BikeType.SILVER),
                premium2Locked,
                profile.isBikeAvailable(Bike.BikeType.NINJA),
                premium3Locked,
                profile.isBikeAvailable(Bike.BikeType.BEAT),
                worldId,
                purchaseEnabled,
                onMainMenuCloseClick,
                onMainMenuClick,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // worldId, productId and purchaseEnabled are fixed when the dialog is
                        // built; the shop is told to return to world selection with this world.
                        if (purchaseEnabled && baseActivity != null)
                        {
                            Bundle bundle = new ActivityIntents.ExtrasBuilder()
                                    .withReturnToActivity(MainActivity.class)
                                    .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                                    .withWorldSelected(worldId)
                                    .withShopOfferId(productId)
                                    .getBundle();
                            Intent shopActivity = new Intent();
                            shopActivity.setClass(baseActivity, ShopActivity.class);
                            shopActivity.putExtras(bundle);

                            baseActivity.startActivityAndFinish(shopActivity, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
                        }
                    }
                },
                weeklyListener,
                monthlyListener,
                yearlyListener,
                "WorldSelection");
        return dialog;
    }

    @Override
    public View getRootView() {
        // Null until onCreateView has inflated the layout.
        return rootView != null ? rootView.findViewById(R.id.World_Root) : null;
    }

    @Override
    public BackgroundId getBackgroundType() {
        // Falls back to DEFAULT before a tab exists; all three tabs return DEFAULT as well.
        return currentTab != null ? currentTab.getBackgroundId() : BackgroundId.DEFAULT;
    }

    @Override
    public boolean shouldOverrideUrl(String productId) {
        // Sends a product id into the shop with single-player game type, using the same extras
        // that ShopItemClickListener builds.
        Bundle bundle = new ActivityIntents.ExtrasBuilder()
                .withReturnToActivity(MainActivity.class)
                .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                .withGameType(GameController.GameType.SINGLE_PLAYER)
                .withShopOfferId(productId)
                .getBundle();
        Intent shopActivity = new Intent();
        shopActivity.setClass(baseActivity, ShopActivity.class);
        shopActivity.putExtras(bundle);

        baseActivity.startActivityAndFinish(shopActivity, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
        // Always reports the shop as opened. baseActivity must not be null here.
        return true;
    }

    /**
     * Requirements are checked in the order coins, skill points, stars, medals, and the first
     * unmet one skips the rest through short-circuiting. Coins are compared with GameProgress
     * total stars, the others with MultiplayerManager values. Example: 30 total stars against an
     * xOffset of 40 returns false without reading skill points.
     */
    private boolean canUnlockWorld(GameProgress gameProgress, MultiplayerManager stats, int worldId)
    {
        boolean unlock = true;
        unlock = unlock && gameProgress.getTotalStars() >= getRequiredCoins(worldId);
        unlock = unlock && stats.getSkillPoints() >= getRequiredSkillPoints(worldId);
        unlock = unlock && stats.getStars() >= getRequiredStars(worldId);
        unlock = unlock && stats.getMedals() >= getRequiredMedals(worldId);

        return unlock;
    }

    /**
     * Shows the gift button group only when a usable card exists and the shop is enabled;
     * otherwise all four views are GONE. The views come from rootView, so this must run after
     * inflation.
     */
    private void updateGiftButtons()
    {
        // Gift
        ImageView giftCardButton = (ImageView) rootView.findViewById(R.id.Level_ButtonGift);
        ImageView giftCardButtonBadge = (ImageView) rootView.findViewById(R.id.Level_ButtonGiftBadge);
        TextView giftCardNotification = (TextView) rootView.findViewById(R.id.Level_ButtonGiftNotification);
        View giftCardShopButtonContainer = rootView.findViewById(R.id.Gift_Card_Shop_Button_Container);

        int visibility = View.GONE;
        if (giftCardManager.hasUsableCard() && BuildFlags.isShopEnabled()) {
            // Tapping the gift icon opens the shop with the current tab id, the same as the shop
            // button.
            giftCardButton.setOnClickListener(onShopClick);

            ArrayList<GiftCard> cards = giftCardManager.getUsableCards();
            if (cards.size() > 0)
            {

                GiftCard card = cards.get(0);
                int resourceId = card.getSmallIconResId();

                Drawable drawable = getResources().getDrawable(resourceId);
                giftCardButton.setImageDrawable(drawable);
                // The badge is cleared first so a second icon from an earlier call does not stay
                // when only one card remains.
                giftCardButtonBadge.setImageDrawable(null);

                if (cards.size() > 1)
                {
                    GiftCard card2 = cards.get(1);
                    resourceId = card2.getSmallIconResId();

                    Drawable drawable2 = getResources().getDrawable(resourceId);
                    giftCardButtonBadge.setImageDrawable(drawable2);
                }

                // The text is the number of usable cards; for example, 3 cards show the first two
                // icons and "3".
                giftCardNotification.setText(Integer.toString(cards.size()));
            }

            visibility = View.VISIBLE;
        }

        giftCardButton.setVisibility(visibility);
        giftCardButtonBadge.setVisibility(visibility);
        giftCardNotification.setVisibility(visibility);
        giftCardShopButtonContainer.setVisibility(visibility);
    }

    /**
     * Sets lock state, stars, highlight and click listener for an ordinary world, or hides it if
     * DebugFlags disables that id. It may clear the world's stored flag in GameProgress.
     */
    private void prepareLevelWorld(WorldCard card) {
        int worldId = card.worldId;
        if (DebugFlags.isWorldEnabled(worldId)) {
            // unlock starts as the stored flag (true while the world is locked); a locked world
            // opens below only when it meets all four preset requirements.
            boolean unlock = profile.isLevelUnlocked(worldId);
            boolean premiumLocked = worldId == 10;
            boolean premium2Locked = worldId == 9;
            boolean premium3Locked = worldId == 11;
            int totalStars = profile.getTotalStars();

            // Only a flagged world that meets all four requirements is reconsidered; one that
            // misses any requirement stays locked with its flag kept.
            if (unlock && canUnlockWorld(profile, playerStats, worldId))
            {
                // Traced: world 10 stays locked exactly when isBikeAvailable(SILVER) is true,
                // world 9 with NINJA and world 11 with BEAT; any other qualifying world opens.
                if (premiumLocked) {
                    unlock = profile.isBikeAvailable(Bike.BikeType.SILVER);
                }
                else if (premium2Locked) {
                    unlock = profile.isBikeAvailable(Bike.BikeType.NINJA);
                }
                else if (premium3Locked) {
                    unlock = profile.isBikeAvailable(Bike.BikeType.BEAT);
                }
                else {
                    unlock = false;
                }

                if (!unlock)
                {
                    // Cleared only when the world ends up open.
                    profile.clearLevelFlag(worldId);
                }
            }

            // unlock holds the locked state: true gives a locked card with UnlockClickListener,
            // false an open card with LevelClickListener.
            card.locked = unlock;
            card.starCount = profile.getStarsForLevel(worldId);
            // Stars are hidden only on world 23, when it has none of its own while the player's
            // total is above zero.
            card.hideStars = card.starCount <= 0 && totalStars > 0 && worldId == 23;
            if (unlock) {
                card.clickListener = new UnlockClickListener(worldId);
            }
            else {
                card.clickListener = new LevelClickListener(worldId);
            }

            // highlightedWorldId comes from the intent's highlight extra and is -1 when absent.
            card.highlighted = worldId == highlightedWorldId;
        }
        else {
            // Disabled worlds are only marked hidden; no lock state, stars or listener is set.
            card.hidden = true;
        }
    }

    /**
     * Advanced pack card: its tap always opens the premium tab, and it shows the star total across
     * the eight premium worlds.
     */
    private void prepareBonusWorld(WorldCard card) {
        card.clickListener = onPremiumTabClick;
        int stars = 0;
        for(int worldId : premiumWorldIds) {
            stars += profile.getStarsForLevel(worldId);
        }
        card.starCount = stars;
        // 8 premium worlds × 8 × 3 = 192.
        card.maxStars = premiumWorldIds.length * 8 * 3;
    }

    /**
     * Decides whether the holiday pack card is locked from the stored flags of holiday worlds 13
     * to 23 and the requirements of worlds 13, 14 and 15. If DebugFlags disables the pack id, the
     * card is left as it is.
     */
    private void prepareHolidayWorld(WorldCard card) {
        int worldId = card.worldId;
        boolean unlocked = false;
        if (DebugFlags.isWorldEnabled(worldId)) {
            GameProgress gameProgress = GameProgress.getInstance();
            MultiplayerManager stats = MultiplayerManager.getInstance();
            boolean hasUnlockedWorlds = false;
            // Set if any of worlds 13 to 23 still carries its stored flag; world 26 is not
            // checked.
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(13);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(14);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(15);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(16);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(17);

            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(18);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(19);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(20);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(21);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(22);
            hasUnlockedWorlds |= gameProgress.isLevelUnlocked(23);

            // Each of worlds 13, 14 and 15 that meets its requirements has its flag cleared and is
            // marked in worlds.
            if (hasUnlockedWorlds) {
                boolean[] worlds = new boolean[] { false, false, false };

                if (canUnlockWorld(gameProgress, stats, 13)) {
                    gameProgress.clearLevelFlag(13);
                    worlds[0] = true;
                }

                if (canUnlockWorld(gameProgress, stats, 14)) {
                    gameProgress.clearLevelFlag(14);
                    worlds[1] = true;
                }

                if (canUnlockWorld(gameProgress, stats, 15)) {
                    gameProgress.clearLevelFlag(15);
                    worlds[2] = true;
                }

                // isAnyWorldLocked is true only when all three of 13, 14 and 15 qualified.
                // Example: if 13 and 14 qualify and 15 does not, it is false and the card ends up
                // locked.
                boolean isAnyWorldLocked = worlds[0] & worlds[1];
                isAnyWorldLocked &= worlds[2];
                unlocked = !isAnyWorldLocked;
            }
            else {
                // No holiday world is flagged, so the card opens and taps go to the holiday tab.
                unlocked = hasUnlockedWorlds;
            }

            // unlocked holds the locked state here too: true gives a locked card whose tap shows
            // the lock dialog for world -1, and false gives an open card that switches to the
            // holiday tab.
            card.locked = unlocked;
            if (unlocked) {
                card.clickListener = new UnlockClickListener(worldId);
            }
            else {
                card.clickListener = onHolidayTabClick;
            }
        }
    }

    /**
     * Never returns null: a failure while collecting cards is logged and yields an empty adapter,
     * so callers can always call getAdapter and indexOfWorld.
     */
    private WorldAdapter createWorldAdapter(Integer[] worldIds) {
        try {
            List<WorldCard> worlds = collectWorlds(worldIds);
            return new WorldAdapter(worlds);
        }
        catch (Exception e)
        {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "createWorldAdapter", e);
            return new WorldAdapter(new ArrayList<WorldCard>()); // return empty but not null world adapter to prevent null worldadapter pointers;
        }
    }

    /**
     * Looks up each id in the static map in array order. Every id in the arrays above has an
     * entry, so each list holds the shared card instances.
     */
    private List<WorldCard> collectWorlds(Integer[] worldIds) {
        List<WorldCard> worlds = new ArrayList<>();
        for(int worldId : Arrays.asList(worldIds)) {
            worlds.add(worldCards.get(worldId));
        }
        return worlds;
    }

    /**
     * Joins the arrays in argument order. For the main tab, {1..6} plus {-2, -1, 999} gives 9 ids,
     * with the two pack cards and the custom levels card after the basic worlds.
     */
    private Integer[] concatArrays(Integer[]... arrays)
    {
        int length = 0;
        for(Integer[] array : arrays) {
            length += array.length;
        }

        Integer[] result = new Integer[length];
        int startPosition = 0;
        for(Integer[] array : arrays) {
            System.arraycopy(array, 0, result, startPosition, array.length);
            startPosition += array.length;
        }
        return result;
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // Pairs with startPolling in onStart.
        AppRemoteConfig.getInstance().stopPolling();

        if (mainHandler != null)
        {
            // Drops anything still queued on mainHandler; it is not created again until the next
            // onCreateView.
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = null;
        }

        // Detaching lets the RecyclerView recycle its holders; onResume reattaches the tab's
        // adapter.
        worldList.setAdapter(null);
    }

    /**
     * Opens the interstitial and finishes this activity, passing MainActivity as the caller along
     * with the world and highlight ids.
     */
    private void openInterstitial(int worldId, int highlightId) {
        ActivityIntents.ExtrasBuilder builder = new ActivityIntents.ExtrasBuilder();
        builder.withCallingActivity(MainActivity.class)
                .withMainFragment(MainActivity.ScreenType.WORLD_SELECTION)
                .withWorldSelected(worldId)
                .withWorldHighlight(highlightId);
        Bundle bundle = builder.getBundle();
        // Open up interstitial
        Intent i = new Intent();
        i.setClass(baseActivity, InterstitialActivity.class);
        i.putExtras(bundle);
        baseActivity.startActivityAndFinish(i, R.anim.fade_in, R.anim.fade_out);
    }
}
