/*
 * Hosts one shop page at a time in a shared container, chosen by tab buttons or by the daily bonus
 * check at start. Page objects are built on first use and cached for the life of the activity, and
 * the page being left is paused before the next one is shown. The coin and gem header and the
 * enabled state of the slot tabs refresh on resume and whenever updateCurrencyViews is called. A
 * scheduler listener, added in onResume and removed in onPause, drives the countdown and the
 * chance markers on the slot tabs. Gem pack purchases go through the billing manager built in
 * onCreate, and its callbacks grant and consume the gems.
 */
package com.dorrevo.bikerace.activities;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.worldcup.SlotType;
import com.dorrevo.bikerace.worldcup.WorldCupManager;
import com.dorrevo.bikerace.worldcup.WorldCupScheduler;
import com.dorrevo.bikerace.worldcup.CupEvents;
import com.dorrevo.bikerace.worldcup.shop.BikeShopPage;
import com.dorrevo.bikerace.worldcup.shop.DailyBonusPage;
import com.dorrevo.bikerace.worldcup.shop.GemShopPage;
import com.dorrevo.bikerace.worldcup.shop.ShopPage;
import com.dorrevo.bikerace.worldcup.shop.SlotMachinePage;
import com.dorrevo.bikerace.worldcup.views.WorldCupShopTabView;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PurchaseInfo;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The World Cup shop: the bike cards (parts owned and missing), the coin and gem slot machines,
 * the gem shop (store packs, gems for coins, a rewarded video) and the five-day daily bonus,
 * which opens first while today's bonus is pending. Tabs switch the pages; the header shows the
 * coins, gems and the time left of the World Cup.
 */
public class WorldCupShopActivity extends BaseActivity implements BillingListener {

    /**
     * Cache of page objects filled by getPage, so a page and its state survive tab switches until
     * the activity is destroyed.
     */
    private final Map<SlotType.Page, ShopPage> pages = new EnumMap<SlotType.Page, ShopPage>(SlotType.Page.class);
    /**
     * Filled by setupTab for four pages only; DAILY_BONUS has no tab, so showing it leaves every
     * tab unselected.
     */
    private final Map<SlotType.Page, WorldCupShopTabView> tabs = new EnumMap<SlotType.Page, WorldCupShopTabView>(SlotType.Page.class);
    /**
     * Null until the first showPage, which is why onPause and showPage check it before looking up
     * a page.
     */
    private SlotType.Page currentPage;
    private ViewGroup pageContainer;
    private TextView coinsText;
    private TextView gemsText;
    private TextView timerText;
    /**
     * Built in initBilling; the null checks in the other methods guard the store calls and the
     * listener removal.
     */
    private BillingManager billingManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wc_shop_activity);

        pageContainer = (ViewGroup) findViewById(R.id.WorldCupShop_PageContainer);
        coinsText = (TextView) findViewById(R.id.WorldCupShop_Coins);
        gemsText = (TextView) findViewById(R.id.WorldCupShop_Gems);
        timerText = (TextView) findViewById(R.id.WorldCupShop_Timer);
        findViewById(R.id.WorldCupShop_BackButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeCurrentScreen();
            }
        });

        // The tabs must be registered before showPage and updateCurrencyViews, because both read
        // the tabs map and updateTabs calls tabs.get on the two slot pages without a null check.
        setupTab(R.id.WorldCupShop_Tab_Bikes, WorldCupShopTabView.ShopTabType.BIKES, SlotType.Page.BIKE);
        setupTab(R.id.WorldCupShop_Tab_SlotOrdinary, WorldCupShopTabView.ShopTabType.SLOT_ORDINARY, SlotType.Page.SLOT_ORDINARY);
        setupTab(R.id.WorldCupShop_Tab_SlotRare, WorldCupShopTabView.ShopTabType.SLOT_RARE, SlotType.Page.SLOT_RARE);
        setupTab(R.id.WorldCupShop_Tab_GemShop, WorldCupShopTabView.ShopTabType.GEM_SHOP, SlotType.Page.GEM_SHOP);

        initBilling();

        WorldCupManager manager = WorldCupManager.getInstance();
        // The daily bonus page opens first only while the bonus is available; otherwise the bike
        // page opens.
        showPage(manager.getDailyBonusManager().isBonusAvailable() ? SlotType.Page.DAILY_BONUS : SlotType.Page.BIKE);
        updateCurrencyViews();
    }

    /** Starts the store with the gem packs of the gem page. */
    private void initBilling() {
        // PRODUCT_IDS holds string resource ids, which are resolved to store product ids here; the
        // same list is passed both to withGoogle and to withProducts.
        List<String> products = new ArrayList<String>();
        for (int id : GemShopPage.PRODUCT_IDS) {
            products.add(getString(id));
        }
        // The paying user flag is the inverse of the trial state, and this activity is the
        // listener for every purchase callback below.
        billingManager = BillingManager.init(this)
                .withGoogle(PublicKeyProvider.getPublicKey(), products)
                .withProducts(products)
                .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                .withListener(this)
                .withPayingUser(!GameProgress.getInstance().isTrialActive())
                .withCustomPlayerId(getDialogHelper())
                .withDebug(BuildFlags.isDebug())
                .build();
    }

    /**
     * Binds a tab view to its page so that a click calls showPage, and stores it under that page
     * for selection and enabling.
     */
    private void setupTab(int id, WorldCupShopTabView.ShopTabType type, final SlotType.Page page) {
        WorldCupShopTabView tab = (WorldCupShopTabView) findViewById(id);
        tab.setup(type);
        tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPage(page);
            }
        });
        tabs.put(page, tab);
    }

    @Override
    public void onResume() {
        super.onResume();
        WorldCupManager manager = WorldCupManager.getInstance();
        // The listener is added on every resume and removed on every pause, so it is registered
        // only while the activity is in the foreground.
        manager.resume();
        manager.getScheduler().addListener(cupListener);
        updateCurrencyViews();
        updateTabs();
    }

    @Override
    public void onPause() {
        // Only the current page needs pausing; any other cached page was already paused by
        // showPage when it was left.
        ShopPage page = currentPage != null ? pages.get(currentPage) : null;
        if (page != null) {
            page.onPause();
        }
        WorldCupManager.getInstance().getScheduler().removeListener(cupListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (billingManager != null) {
            billingManager.removeListener(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (billingManager != null) {
            // Forwards results to the billing manager before super so that a store purchase flow
            // started from this activity can finish.
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** Shows a page of the shop; the bike page gets the intent's extras (the bike to center). */
    public void showPage(SlotType.Page page) {
        if (page == null) {
            return;
        }
        ShopPage previous = currentPage != null ? pages.get(currentPage) : null;
        // The old page is paused only when the page changes; selecting the current tab again
        // rebuilds its view without pausing it.
        if (previous != null && currentPage != page) {
            previous.onPause();
        }

        ShopPage shopPage = getPage(page);
        currentPage = page;
        // Only the bike page receives the launching intent's extras; every other page gets a null
        // bundle.
        Bundle bundle = page == SlotType.Page.BIKE ? getIntent().getExtras() : null;
        View view = shopPage.createView(bundle);
        pageContainer.removeAllViews();
        // createView may return a view that is still attached to another parent, and addView would
        // throw IllegalStateException for a child that already has one, so it is detached first.
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        pageContainer.addView(view);

        // Exactly one tab ends up selected when the page has a tab, and none when it is
        // DAILY_BONUS.
        for (Map.Entry<SlotType.Page, WorldCupShopTabView> entry : tabs.entrySet()) {
            entry.getValue().setSelected(entry.getKey() == page);
        }
    }

    /** The page object (made on first use). */
    public ShopPage getPage(SlotType.Page page) {
        ShopPage shopPage = pages.get(page);
        if (shopPage == null) {
            // BIKE and any page not named below fall to the default and get a BikeShopPage.
            switch (page) {
                case SLOT_ORDINARY:
                    shopPage = new SlotMachinePage(this, WorldCupManager.CurrencyType.ORDINARY);
                    break;
                case SLOT_RARE:
                    shopPage = new SlotMachinePage(this, WorldCupManager.CurrencyType.RARE);
                    break;
                case GEM_SHOP:
                    shopPage = new GemShopPage(this);
                    break;
                case DAILY_BONUS:
                    shopPage = new DailyBonusPage(this);
                    break;
                default:
                    shopPage = new BikeShopPage(this);
                    break;
            }
            pages.put(page, shopPage);
        }
        return shopPage;
    }

    /** Shows the player's coins and gems (and the slot tabs' state) again. */
    public void updateCurrencyViews() {
        // Posting to the UI thread lets purchase callbacks call this method; when already on the
        // UI thread, runOnUiThread runs the block at once.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GameProgress progress = GameProgress.getInstance();
                coinsText.setText(getString(R.string.WorldCupShop_Coins, progress.getCoins()));
                gemsText.setText(getString(R.string.WorldCupShop_Gems, progress.getGems()));
                updateTabs();
            }
        });
    }

    private void updateTabs() {
        WorldCupManager manager = WorldCupManager.getInstance();
        // A slot tab is disabled while the manager reports its slot machine as unavailable.
        tabs.get(SlotType.Page.SLOT_ORDINARY).setEnabled(manager.isOrdinarySlotAvailable());
        tabs.get(SlotType.Page.SLOT_RARE).setEnabled(manager.isRareSlotAvailable());
    }

    /** Buys a gem pack from the store; the gems are granted when the store reports success. */
    public void buyProduct(String productId) {
        // When there is no manager or billing is unavailable, a dialog is shown instead; otherwise
        // the outcome arrives later in onPurchaseFinished.
        if (billingManager == null || !billingManager.checkIfBillingIsAvailable()) {
            showDialogById(DialogId.BILLING_UNAVAILABLE.ordinal());
        } else {
            billingManager.requestPurchase(productId, this);
        }
    }

    private final WorldCupScheduler.WorldCupListener cupListener = new WorldCupScheduler.WorldCupListener() {
        @Override
        public void onTick(long timeToNextChange) {
            // The tick value is ignored; the remaining time is read from the manager instead.
            showTimeLeft();
        }

        @Override
        public void onCupChanged(final Bike.BikeType currentCup, final WorldCupManager.Rarity rarity, long timeToNextChange) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only the tab whose rarity matches the current cup shows that bike; for
                    // example, with rarity RARE the ordinary tab gets null and the rare tab gets
                    // currentCup.
                    tabs.get(SlotType.Page.SLOT_ORDINARY).setChanceData(rarity == WorldCupManager.Rarity.ORDINARY ? currentCup : null);
                    tabs.get(SlotType.Page.SLOT_RARE).setChanceData(rarity == WorldCupManager.Rarity.RARE ? currentCup : null);
                }
            });
            // Called outside the runnable because showTimeLeft posts its own UI update.
            showTimeLeft();
        }
    };

    private void showTimeLeft() {
        // The remaining time is read on the calling thread and captured as final for the UI
        // runnable.
        final long left = WorldCupManager.getInstance().getRemainingTime();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                timerText.setText(CupEvents.formatTime(left));
            }
        });
    }

    // ---- BaseActivity

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog creation is shared with ShopActivity.createDialog, and BaseActivity's version is
        // used only when that returns null.
        Dialog dialog = ShopActivity.createDialog(this, id, null);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = ShopActivity.createDialog(this, id, args);
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.WorldCupShop_Root);
    }

    @Override
    protected BitmapCache.BackgroundId createBackground() {
        return BitmapCache.BackgroundId.DEFAULT;
    }

    /** Back returns to the screen named in the extras (the main menu by default). */
    @Override
    protected void closeCurrentScreen() {
        // The return target comes from the intent extras; without one, back goes to MainActivity.
        Class<?> returnTo = new ActivityIntents.ExtrasReader(getIntent().getExtras()).getReturnToActivity();
        Intent intent = new Intent(this, returnTo != null ? returnTo : MainActivity.class);
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    @Override
    protected boolean onLinkSelected(String link) {
        // Returning false leaves link handling to the caller, since this screen handles no links.
        return false;
    }

    // ---- BillingListener

    @Override
    public void onProductsUpdateFinished(boolean success) {
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
    }

    @Override
    public void onBillingStarted(boolean success) {
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchase, PurchaseResult result) {
        // A null purchase gives a null sku, which the cases below pass on to getGemValue or leave
        // out of the failure dialog.
        String sku = purchase != null ? purchase.getSku() : null;
        switch (result) {
            case SUCCESS:
                // Gems are granted, and the product consumed, only when the sku maps to a positive
                // gem value; otherwise success changes nothing.
                int gems = GemShopPage.getGemValue(getResources(), sku);
                if (gems > 0) {
                    GameProgress.getInstance().addPurchasedGems(gems);
                    if (billingManager != null) {
                        billingManager.consumeProduct(sku);
                    }
                    updateCurrencyViews();
                }
                break;
            case PRODUCT_ALREADY_OWNED:
                showDialogById(DialogId.PURCHASE_CANCELED_BY_USER.ordinal());
                break;
            case FAILED:
            case SKU_INVALID:
            case RECEIPT_INVALID:
                // The failed dialog gets a productId argument only when the sku is known, and null
                // args otherwise.
                Bundle args = null;
                if (sku != null) {
                    args = new Bundle();
                    args.putString("productId", sku);
                }
                showDialogWithArgs(DialogId.PURCHASE_FAILED.ordinal(), args);
                break;
            // Any other result shows nothing.
            default:
                break;
        }
    }

    @Override
    public void onConsumeFinished(String productId, boolean success) {
    }

    @Override
    public void onCancelProduct(String productId) {
    }

    @Override
    public void onRefundProduct(String productId) {
    }

    @Override
    public void onException(Exception e) {
        // Billing exceptions are only logged to analytics; the shop stays on its current page.
        AnalyticsTracker.getInstance().logError(e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo subscriptionPurchase) {
    }
}
