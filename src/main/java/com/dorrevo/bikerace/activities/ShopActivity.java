/*
 * Runs the in-game store screen. It builds a list of ShopItem cards for the chosen page (bikes
 * narrowed by the filter panel, worlds, or gem packs) and shows them in a horizontal list, with a
 * thumbnail strip on the bikes page. Buy taps go to BillingManager, and the results come back
 * through the BillingListener callbacks. Those callbacks grant or take back products in
 * GameProgress and then call refreshItems, the only method that clears and refills the shared
 * items list. Both adapters read that list by position, so refreshItems notifies both of them
 * after each rebuild. A static weak reference to the open shop lets other screens ask it to
 * redraw.
 */
package com.dorrevo.bikerace.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.Bike.BikeType;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameController;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.HolidayEvents;
import com.dorrevo.bikerace.achievements.AchievementTracker;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.giftcards.GiftCard;
import com.dorrevo.bikerace.giftcards.GiftCardManager;
import com.dorrevo.bikerace.giftcards.GiftCardsDialog;
import com.dorrevo.bikerace.multiplayer.MultiplayerManager;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.track.WorldRegistry;
import com.dorrevo.bikerace.views.ShopCardData;
import com.dorrevo.bikerace.views.BaseShopCardViewHolder;
import com.dorrevo.bikerace.views.ShopFilterView;
import com.dorrevo.bikerace.views.ShopMultiplayerViewHolder;
import com.dorrevo.bikerace.views.ShopNoAdsViewHolder;
import com.dorrevo.bikerace.views.ShopThumbnailHolder;
import com.dorrevo.bikerace.views.ShopTimeLeftViewHolder;
import com.dorrevo.bikerace.vip.VipManager;
import com.dorrevo.bikerace.worldcup.shop.GemShopPage;
import com.dorrevo.engine.graphics.TextureCache;
import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.ProductInfo;
import com.eldatec.libs.billing.PurchaseInfo;
import com.xinggang.motofree.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The store: bikes, worlds, gem packs, the player's multiplayer stats card and the no-ads (VIP)
 * card with restore purchases; on the bikes page a strip of thumbnails leads to each card. Every
 * purchase goes to the store through the billing library; an item is granted only when the store
 * reports SUCCESS, and a failed purchase shows PURCHASE_FAILED. Extras: ReturnTo (where back
 * leads), WorldSelected and ShopOfferId (the card to centre on), ShopCenter (a bike ordinal to
 * centre on), GameType, MainFragment (the screen MainActivity opens on return) and
 * WorldPackSelected (opens the worlds page).
 */
public class ShopActivity extends BaseActivity implements BillingListener {

    /** The pages of the shop, one tab each. */
    public enum Page {
        /**
         * showPage marks the tab matching this value as selected. refreshItems switches on it to
         * choose addBikeItems, addWorldItems or addPackItems.
         */
        BIKES, WORLDS, PACKS
    }

    /** Which bikes the bikes page lists, as chosen in the filter panel. */
    enum BikeFilter {
        /**
         * NONE lists bikes that are neither fest nor world-cup bikes and appends the player and
         * no-ads cards. The other three values list only bikes, with no extra cards.
         */
        NONE, TOURNAMENTS, WORLDTOUR, REGULAR
    }

    /** Worlds sold in the store, with their product ids (the same table as WorldSelectionFragment). */
    static final int[] WORLD_IDS = {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 24};
    /**
     * Parallel to WORLD_IDS: entry i of one pairs with entry i of the other, so both arrays must
     * keep the same length and order. worldForProduct, getProductName and addWorldItems all walk
     * them by the same index; for example, index 0 pairs world 2 with Shop_Item_World2_ID.
     */
    static final int[] WORLD_PRODUCT_IDS = {
            R.string.Shop_Item_World2_ID, R.string.Shop_Item_World3_ID, R.string.Shop_Item_World4_ID,
            R.string.Shop_Item_World5_ID, R.string.Shop_Item_World6_ID, R.string.Shop_Item_World7_ID,
            R.string.Shop_Item_World8_ID, R.string.Shop_Item_World9_ID, R.string.Shop_Item_World10_ID,
            R.string.Shop_Item_World11_ID, R.string.Shop_Item_World12_ID, R.string.Shop_Item_World24_ID};


    /**
     * Bundle key under which onPurchaseFinished, onCancelProduct and onRefundProduct pass the
     * product id to createDialog, which reads it back to name the item.
     */
    private static final String PRODUCT_ID_ARG = "productId";

    /** The shop on screen, if any, so refreshPurchases can redraw it from other screens. */
    private static WeakReference<ShopActivity> current = null;

    private GameProgress progress;
    private BillingManager billingManager;
    /**
     * Set by onBillingStarted. restorePurchases checks this flag, whereas purchase and buyNoAds
     * ask the manager directly at tap time.
     */
    private boolean billingAvailable = false;
    /**
     * Set by restorePurchases so that the next onPurchasesUpdateFinished re-grants owned products.
     * It is cleared before the grants, so a later purchases update that no restore asked for only
     * refreshes the cards.
     */
    private boolean restoring = false;

    /**
     * The intent extras are read once in onCreate. closeCurrentScreen uses them to build the way
     * back.
     */
    private Class<?> returnTo;
    private Class<?> callingActivity;
    private MainActivity.ScreenType mainFragment;
    private GameController.GameType gameType;
    /**
     * -1 when the extra is absent. A positive value opens the worlds page, centres the list on
     * that world, and is passed back on close.
     */
    private int worldSelected;
    /**
     * Product id to centre on. It also chooses the start page and, when it names a subscription
     * plan, the plan sold on the no-ads card.
     */
    private String offerId;
    /**
     * A BikeType ordinal. centerOnRequestedItem uses it only on the bikes page and only when no
     * offer id was given.
     */
    private int shopCenter;

    private Page page = Page.BIKES;
    private BikeFilter filter = BikeFilter.NONE;
    /**
     * The cards of the current page in display order. A position in this list is the position in
     * both adapters and the index used by onLinkSelected and centerOnRequestedItem.
     */
    private final List<ShopItem> items = new ArrayList<ShopItem>();

    private RecyclerView list;
    private ShopAdapter adapter;
    private RecyclerView thumbnails;
    private ThumbnailAdapter thumbnailAdapter;
    /**
     * Created in onCreate, shared by the bike cards and the thumbnails, and released in onDestroy.
     */
    private TextureCache textureCache;
    private TextView gemsText;
    private TextView coinsText;
    private View bikesTab;
    private View worldsTab;
    private View packsTab;
    private ShopFilterView filterView;

    /**
     * Builds the shop's dialogs for this screen and for the screens that sell through it
     * (BonusRoundActivity). Returns null for an id that is no shop dialog. Completed, refunded and
     * revoked read the product id from args; without it the item is named generically.
     */
    public static Dialog createDialog(Activity activity, int id, Bundle args) {
        Dialog dialog = null;
        // args is null when it comes through onCreateDialog(int). productId is then null, and
        // getProductName turns that into an empty name in the formatted messages.
        String productId = args != null ? args.getString(PRODUCT_ID_ARG) : null;
        Resources res = activity.getResources();
        String ok = activity.getString(R.string.General_OK);
        if (id == DialogId.BILLING_UNAVAILABLE.ordinal()) {
            dialog = new GenericDialog(activity, res.getString(R.string.Shop_BillingUnavailable), ok, null);
        } else if (id == DialogId.RESTORE_OFFLINE.ordinal()) {
            dialog = new GenericDialog(activity, res.getString(R.string.Shop_RestoreUnavailable), ok, null);
        } else if (id == DialogId.PURCHSE_REFUND.ordinal()) {
            dialog = new GenericDialog(activity, String.format(res.getString(R.string.Shop_Refunded), getProductName(activity, productId)), ok, null);
        } else if (id == DialogId.PURCHASE_COMPLETED.ordinal()) {
            dialog = new GenericDialog(activity, String.format(res.getString(R.string.Shop_PurchaseCompleted), getProductName(activity, productId)), ok, null);
        } else if (id == DialogId.PURCHASE_NOT_COMPLETED.ordinal() || id == DialogId.PURCHASE_FAILED.ordinal()) {
            dialog = new GenericDialog(activity, res.getString(R.string.Shop_PurchaseFailed), ok, null);
        } else if (id == DialogId.PURCHASE_CANCELED_BY_USER.ordinal()) {
            dialog = new GenericDialog(activity, res.getString(R.string.Shop_PurchaseCanceledByUser), ok, null);
        } else if (id == DialogId.PURCHASE_REVOKED.ordinal()) {
            dialog = new GenericDialog(activity, String.format(res.getString(R.string.Shop_PurchaseRevoked), getProductName(activity, productId)), ok, null);
        } else if (id == DialogId.ALREADY_HAS.ordinal()) {
            dialog = new GenericDialog(activity, res.getString(R.string.Shop_AlreadyOwned), ok, null);
        } else if (id == DialogId.GIFT_CARDS_AVAILABE.ordinal()) {
            // The only dialog here that isn't a GenericDialog; it ignores args.
            dialog = new GiftCardsDialog(activity);
        } else if (id == DialogId.NO_VIDEO_AD_AVAILABLE.ordinal()) {
            dialog = new GenericDialog(activity, res.getString(R.string.No_Video_Ad_Available), ok, null);
        }
        return dialog;
    }

    /**
     * Redraws the open shop, if there is one, after a purchase made elsewhere changed what the
     * player owns. Safe to call from any thread.
     */
    public static void refreshPurchases() {
        // The weak reference can still return a shop that is finishing, so that case is skipped as
        // well as an already cleared reference.
        final ShopActivity shop = current != null ? current.get() : null;
        if (shop != null && !shop.isFinishing()) {
            // refreshItems changes views and adapters, so the work is posted to the UI thread
            // instead of running on the caller's thread.
            shop.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    shop.refreshItems();
                }
            });
        }
    }

    /**
     * The display name of a store product: the bike's or world's name, "N gems" for a gem pack,
     * otherwise the id itself.
     */
    static String getProductName(Context context, String productId) {
        // Lookups go in a fixed order: bike first, then world, then gem pack, and otherwise the
        // raw id. For a pack worth 100 gems, the number 100 picks the plural form and also fills
        // the name's placeholder.
        if (productId == null) {
            return "";
        }
        BikeType bike = BikeType.findByBikeId(context, productId);
        if (bike != null) {
            return bike.getName(context);
        }
        for (int i = 0; i < WORLD_IDS.length; i++) {
            if (productId.equals(context.getString(WORLD_PRODUCT_IDS[i]))) {
                return WorldRegistry.getWorldName(context, WORLD_IDS[i]);
            }
        }
        int gems = GemShopPage.getGemValue(context.getResources(), productId);
        if (gems > 0) {
            return context.getResources().getQuantityString(R.plurals.Shop_GemPack_Name, gems, gems);
        }
        return productId;
    }

    /**
     * Returns the world number for a world product id, or -1 for any other id, so callers test for
     * a result above zero. equals is called on the resource string, so a null productId gives -1
     * without throwing. Example: the last entry, Shop_Item_World24_ID, returns 24.
     */
    static int worldForProduct(Context context, String productId) {
        for (int i = 0; i < WORLD_IDS.length; i++) {
            if (context.getString(WORLD_PRODUCT_IDS[i]).equals(productId)) {
                return WORLD_IDS[i];
            }
        }
        return -1;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // All setup runs inside this try. Any exception is logged and the screen closes instead of
        // staying half built.
        try {
            super.onCreate(savedInstanceState);
            progress = GameProgress.getInstance();
            textureCache = new TextureCache(this);

            ActivityIntents.ExtrasReader reader = new ActivityIntents.ExtrasReader(getIntent().getExtras());
            returnTo = reader.getReturnToActivity();
            callingActivity = reader.getCallingActivity();
            mainFragment = reader.getMainFragment();
            gameType = reader.getGameType();
            // -1 is the default when the caller sent no world.
            worldSelected = reader.getWorldSelected(-1);
            offerId = reader.getShopOfferId();
            shopCenter = reader.getShopCenter();
            // Any non-zero value makes the shop open on the worlds page.
            int worldPack = reader.getWorldPackSelected();

            // The layout must be set before the findViewById calls below.
            setContentView(R.layout.shop);

            list = (RecyclerView) findViewById(R.id.Shop_List);
            list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            adapter = new ShopAdapter();
            list.setAdapter(adapter);
            // A strip of the same cards as thumbnails: a tap brings that card into view.
            thumbnails = (RecyclerView) findViewById(R.id.Shop_Thumbnails);
            thumbnails.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
            thumbnailAdapter = new ThumbnailAdapter();
            thumbnails.setAdapter(thumbnailAdapter);

            gemsText = (TextView) findViewById(R.id.Shop_Gems);
            coinsText = (TextView) findViewById(R.id.Shop_Coins);
            bikesTab = findViewById(R.id.Shop_Tab_Bikes);
            worldsTab = findViewById(R.id.Shop_Tab_Worlds);
            packsTab = findViewById(R.id.Shop_Tab_Packs);
            bikesTab.setOnClickListener(new PageClickListener(Page.BIKES));
            worldsTab.setOnClickListener(new PageClickListener(Page.WORLDS));
            packsTab.setOnClickListener(new PageClickListener(Page.PACKS));
            findViewById(R.id.Shop_Back).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    closeCurrentScreen();
                }
            });
            View giftCards = findViewById(R.id.Shop_GiftCards);
            // Whether the gift-card button is visible is decided once, here, from whether a usable
            // card exists when the screen is created.
            giftCards.setVisibility(hasGiftCard() ? View.VISIBLE : View.GONE);
            giftCards.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDialogById(DialogId.GIFT_CARDS_AVAILABE.ordinal());
                }
            });

            filterView = (ShopFilterView) findViewById(R.id.Shop_Filter);
            // Each filter choice goes through setFilter, which rebuilds the bike cards and scrolls
            // back to the first one.
            filterView.setListener(new ShopFilterView.FilterListener() {
                @Override
                public void onNoFilterSelected() {
                    setFilter(BikeFilter.NONE);
                }

                @Override
                public void onTournamentsSelected() {
                    setFilter(BikeFilter.TOURNAMENTS);
                }

                @Override
                public void onWorldTourSelected() {
                    setFilter(BikeFilter.WORLDTOUR);
                }

                @Override
                public void onRegularSelected() {
                    setFilter(BikeFilter.REGULAR);
                }
            });

            // Runs before the first showPage, so priceOf already has a manager to ask. Store
            // prices arrive later through onProductsUpdateFinished, which refreshes the cards
            // again.
            initBilling();

            // The page comes from what the caller asked to see: a world product, a selected world
            // or a world pack open the worlds page, a gem pack the packs page.
            Page startPage = Page.BIKES;
            // Example: if offerId is world 5's product id, worldForProduct returns 5 and the
            // worlds page opens. A gem-pack id has a positive gem value and opens the packs page
            // instead.
            if (offerId != null && worldForProduct(this, offerId) > 0) {
                startPage = Page.WORLDS;
            } else if (offerId != null && GemShopPage.getGemValue(getResources(), offerId) > 0) {
                startPage = Page.PACKS;
            } else if (worldSelected > 0 || worldPack != 0) {
                startPage = Page.WORLDS;
            }
            // showPage fills items and scrolls to the start. centerOnRequestedItem must come after
            // it because it searches the freshly built items.
            showPage(startPage);
            centerOnRequestedItem();

            setDefaultLayoutFont(getRootView());
            // Published last, so refreshPurchases only sees a shop whose setup got this far.
            current = new WeakReference<ShopActivity>(this);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            closeCurrentScreen();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-published because another shop instance may have replaced or cleared the reference.
        // The refresh picks up gems, coins or owned items that changed while this screen was in
        // the background.
        current = new WeakReference<ShopActivity>(this);
        refreshItems();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // Cleared only if the reference still points to this instance, so a newer shop that
            // has already registered stays reachable.
            if (current != null && current.get() == this) {
                current = null;
            }
            if (billingManager != null) {
                // Detaches this activity so the billing manager stops calling back into a
                // destroyed screen.
                billingManager.removeListener(this);
            }
            if (textureCache != null) {
                textureCache.release(this);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (billingManager != null) {
            // The store's purchase flow returns here through the activity result. It is handed to
            // the billing manager, whose outcome comes back through the listener callbacks below.
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // No args means no product id, so dialogs that name an item get an empty name. Ids that
        // aren't shop dialogs fall through to the base class.
        Dialog dialog = createDialog(this, id, null);
        return dialog != null ? dialog : super.onCreateDialog(id);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        Dialog dialog = createDialog(this, id, args);
        return dialog != null ? dialog : super.onCreateDialog(id, args);
    }

    @Override
    protected BitmapCache.BackgroundId createBackground() {
        return BitmapCache.BackgroundId.DEFAULT;
    }

    @Override
    protected View getRootView() {
        return findViewById(R.id.Shop_Root);
    }

    /**
     * Back returns to the ReturnTo screen with the caller's main screen, world and game type; a
     * shop opened from the tournaments (FestActivity) without ReturnTo goes back there, anything
     * else to the main menu.
     */
    @Override
    protected void closeCurrentScreen() {
        // Example: a shop opened from FestActivity without ReturnTo goes back to FestActivity; one
        // opened from anywhere else without ReturnTo goes to MainActivity.
        Class<?> target = returnTo;
        if (target == null) {
            target = callingActivity == FestActivity.class ? FestActivity.class : MainActivity.class;
        }
        ActivityIntents.ExtrasBuilder builder = new ActivityIntents.ExtrasBuilder()
                .withCallingActivity(ShopActivity.class)
                .withGameType(gameType);
        if (mainFragment != null) {
            builder.withMainFragment(mainFragment);
        }
        // A positive world is sent back both as the selection and as the world to highlight.
        if (worldSelected > 0) {
            builder.withWorldSelected(worldSelected).withWorldHighlight(worldSelected);
        }
        Intent intent = new Intent();
        intent.setClass(this, target);
        intent.putExtras(builder.getBundle());
        // The shop finishes as the target starts, so back never returns to it.
        startActivityAndFinish(intent, R.anim.fade_in_transiction, R.anim.fade_out_transiction);
    }

    /**
     * A link that names a store product centres the shop on it.
     */
    @Override
    protected boolean onLinkSelected(String link) {
        // Only the current page's cards are searched. A product on another page isn't found, so
        // the method returns false and leaves the link unhandled.
        if (link == null) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (link.equals(items.get(i).productId)) {
                list.scrollToPosition(i);
                return true;
            }
        }
        return false;
    }

    Page getPage() {
        return page;
    }

    List<ShopItem> getItems() {
        return items;
    }

    /**
     * The filter panel and thumbnail strip appear only on the bikes page. The cards are rebuilt
     * and the list jumps to the first one, so any earlier scroll position is lost.
     */
    void showPage(Page newPage) {
        page = newPage;
        bikesTab.setSelected(page == Page.BIKES);
        worldsTab.setSelected(page == Page.WORLDS);
        packsTab.setSelected(page == Page.PACKS);
        filterView.setVisibility(page == Page.BIKES ? View.VISIBLE : View.GONE);
        thumbnails.setVisibility(page == Page.BIKES ? View.VISIBLE : View.GONE);
        refreshItems();
        list.scrollToPosition(0);
    }

    /**
     * Changing the filter rebuilds the bike cards and returns the list to the first card.
     */
    void setFilter(BikeFilter newFilter) {
        filter = newFilter;
        refreshItems();
        list.scrollToPosition(0);
    }

    /** Rebuilds the cards of the current page from the saved progress and the store's prices. */
    void refreshItems() {
        // Billing callbacks and refreshPurchases can arrive before onCreate has set the adapter
        // and text views, or after onCreate failed before setting them, so the method returns
        // without touching anything.
        if (adapter == null || gemsText == null) {
            return;
        }
        // The list is rebuilt from scratch rather than edited. Every position may shift, so both
        // adapters are told the whole data set changed.
        items.clear();
        switch (page) {
            case BIKES:
                addBikeItems();
                break;
            case WORLDS:
                addWorldItems();
                break;
            case PACKS:
                addPackItems();
                break;
        }
        adapter.notifyDataSetChanged();
        thumbnailAdapter.notifyDataSetChanged();
        gemsText.setText(" " + progress.getGems() + " ");
        coinsText.setText(" " + progress.getCoins() + " ");
    }

    /**
     * Takes the first matching card in list order. For each card it checks, in turn: a product id
     * equal to offerId; the selected world on the worlds page; or, on the bikes page with no
     * offerId, a bike whose ordinal equals shopCenter. If nothing matches, the list stays at
     * position 0 as showPage left it. Example: with shopCenter 3 and no offer id, the first bike
     * card whose ordinal is 3 is brought into view.
     */
    private void centerOnRequestedItem() {
        int position = -1;
        for (int i = 0; i < items.size() && position < 0; i++) {
            ShopItem item = items.get(i);
            if (offerId != null && offerId.equals(item.productId)) {
                position = i;
            } else if (page == Page.WORLDS && item.worldId == worldSelected && worldSelected > 0) {
                position = i;
            } else if (page == Page.BIKES && offerId == null && item.bike != null && item.bike.ordinal() == shopCenter) {
                position = i;
            }
        }
        if (position >= 0) {
            list.scrollToPosition(position);
        }
    }

    /**
     * These three bike types are never listed under any filter. After that, the filter alone
     * decides. NONE keeps bikes that are neither fest nor world-cup bikes, and REGULAR keeps basic
     * bikes, so a bike may appear under more than one filter.
     */
    private boolean isListedBike(BikeType bike) {
        if (bike == BikeType.NOT_USED_IOS_DAILY_WORLD_BIKE_INDEX_HOLDER || bike == BikeType.DUEL_BLUE || bike == BikeType.DUEL_RED) {
            return false;
        }
        switch (filter) {
            case TOURNAMENTS:
                // Tournament bikes are won in the tournaments, so only owned ones are listed.
                return bike.isFest() && !progress.isBikeAvailable(bike);
            case WORLDTOUR:
                return bike.isWorldCup();
            case REGULAR:
                return bike.isBasic();
            default:
                return !bike.isFest() && !bike.isWorldCup();
        }
    }

    /**
     * Cards follow the order of BikeType.values(). owned is the negation of isBikeAvailable, the
     * same test the tournaments filter uses.
     */
    private void addBikeItems() {
        BikeType currentBike = progress.getCurrentBike();
        for (BikeType bike : BikeType.values()) {
            if (!isListedBike(bike)) {
                continue;
            }
            ShopItem item = new ShopItem(ShopItem.Kind.BIKE);
            item.bike = bike;
            item.owned = !progress.isBikeAvailable(bike);
            item.current = bike == currentBike;
            item.productId = storeProductFor(bike);
            // A holiday bike is checked only after its fields are filled; it is dropped by the
            // skip below, not by isListedBike.
            item.holiday = bike.isHoliday();
            // A holiday bike that isn't owned is listed and sold only while its event runs.
            if (item.holiday && !item.owned && !HolidayEvents.isHolidayActive(this, bike)) {
                continue;
            }
            // A bike needs both to be unowned and to have a store id to be purchasable. An unowned
            // bike without an id stays listed, but a tap on it shows where it is won.
            item.purchasable = !item.owned && item.productId != null;
            items.add(item);
        }
        // The player card and the no-ads card are added only with no filter, and always after
        // every bike card.
        if (filter == BikeFilter.NONE) {
            // The player's multiplayer stats card, then the no-ads card.
            items.add(new ShopItem(ShopItem.Kind.PLAYER));
            // The card sells the plan chosen in the VIP offer, else the weekly one.
            ShopItem noAds = new ShopItem(ShopItem.Kind.NO_ADS);
            // Example: if offerId equals the string of one of VipManager.subscriptionIds, that
            // plan is sold; any other offer id leaves Subscription0.
            noAds.productId = getString(R.string.Shop_Item_Subscription0_ID);
            for (int id : VipManager.subscriptionIds) {
                if (getString(id).equals(offerId)) {
                    noAds.productId = offerId;
                }
            }
            items.add(noAds);
        }
    }

    /**
     * All twelve worlds are always listed, in array order. Unowned worlds get a buy button, and
     * owned ones show the owned mark.
     */
    private void addWorldItems() {
        for (int i = 0; i < WORLD_IDS.length; i++) {
            ShopItem item = new ShopItem(ShopItem.Kind.WORLD);
            item.worldId = WORLD_IDS[i];
            item.productId = getString(WORLD_PRODUCT_IDS[i]);
            // isLevelUnlocked reports the world's locked flag (true while it is locked).
            item.owned = !progress.isLevelUnlocked(item.worldId);
            item.purchasable = !item.owned;
            items.add(item);
        }
    }

    /**
     * Gem packs are never marked owned; every pack is purchasable, and its value comes from
     * getGemValue.
     */
    private void addPackItems() {
        for (int id : GemShopPage.PRODUCT_IDS) {
            ShopItem item = new ShopItem(ShopItem.Kind.GEMS);
            item.productId = getString(id);
            item.gems = GemShopPage.getGemValue(getResources(), item.productId);
            item.purchasable = true;
            items.add(item);
        }
    }

    /**
     * The id a bike is sold under: its first id (bikeCard swaps in the gift card's id while the
     * player holds an unused card). Null when the bike has no store id.
     */
    private String storeProductFor(BikeType bike) {
        // A bike may have several ids, and only the first is sold here; initBilling still
        // registers all of them with the store. An empty array gives null, which leaves the bike
        // unpurchasable.
        String[] ids = bike.getIds(this);
        if (ids.length == 0) {
            return null;
        }
        return ids[0];
    }

    /**
     * Any exception from the gift-card manager is treated as no card, so card building never fails
     * on it.
     */
    private GiftCard availableGiftCard() {
        try {
            return GiftCardManager.getInstance().getAvailableCard();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Same rule as availableGiftCard: an exception counts as no usable card.
     */
    private boolean hasGiftCard() {
        try {
            return GiftCardManager.getInstance().hasUsableCard();
        } catch (Exception e) {
            return false;
        }
    }

    /** The store's price for a product, or "" while the store hasn't named one. */
    private String priceOf(String productId) {
        // Returns "" when there is no manager, no id, no product entry yet, or no price, which
        // lets priceLabel fall back to other text.
        if (billingManager != null && productId != null) {
            ProductInfo info = billingManager.getProduct(productId);
            if (info != null && info.getPrice() != null) {
                return info.getPrice();
            }
        }
        return "";
    }

    /**
     * Fallback chain: the store price, then the bike's own price text, then the generic Buy label.
     * Example: before the store has answered, a bike with price text shows that text, while a
     * world (bike null) shows Buy.
     */
    private String priceLabel(String productId, BikeType bike) {
        String price = priceOf(productId);
        if (price.isEmpty() && bike != null) {
            price = bike.getPriceText(this);
        }
        return price.isEmpty() ? getString(R.string.Shop_Buy) : price;
    }

    /**
     * Only a purchasable bike gets a price title. If the available gift card maps the bike's id to
     * another id, the card is marked as a gift, the subtitle shows that id's price, and the tap
     * buys that id instead. buyId is a one-element array so the anonymous listener can use
     * whichever id was chosen.
     */
    ShopCardData bikeCard(final ShopItem item) {
        String title = null;
        String subtitle = null;
        boolean gift = false;
        final String[] buyId = {item.productId};
        if (item.purchasable) {
            title = priceLabel(item.productId, item.bike);
            GiftCard card = availableGiftCard();
            String giftId = card != null ? card.getProductName(item.productId) : null;
            if (giftId != null) {
                gift = true;
                subtitle = priceLabel(giftId, null);
                buyId[0] = giftId;
            }
        }
        // The description from ShopItemResources comes first. The bike's own description is used
        // only when that one is empty.
        String description = ShopItemResources.getDescription(this, item.bike);
        if (description.isEmpty() && item.bike.getDescription(this) != null) {
            description = item.bike.getDescription(this);
        }
        // A bike the player can neither ride nor buy shows its shadow.
        boolean available = item.owned || item.purchasable;
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBikeClicked(item, buyId[0]);
            }
        };
        // ShopCardData takes many arguments by position, so their order must match its
        // constructor. The achievements and premium flag come from their own trackers on every
        // build.
        return new ShopCardData(item.bike, item.bike.getName(this), description, 0, item.purchasable, item.owned,
                item.current, available, gift, false, VipManager.getInstance().isPremiumType(item.bike), title, subtitle,
                null, 0, 0, AchievementTracker.getAchievementsFor(item.bike), click, null, null, null);
    }

    /**
     * An owned bike becomes the current one; one for sale goes to the store; any other is locked
     * and says where it is won.
     */
    void onBikeClicked(ShopItem item, String productId) {
        // Making an owned bike current triggers a refresh, so the current mark moves to the tapped
        // card.
        if (item.owned) {
            progress.setCurrentBike(item.bike);
            refreshItems();
        } else if (item.purchasable) {
            purchase(productId);
        } else {
            showBikeLocked(item.bike);
        }
    }

    /**
     * Billing availability is checked at the moment of the tap. No manager at all (shop disabled
     * or setup failed) gives the same unavailable dialog.
     */
    void purchase(String productId) {
        if (billingManager == null || !billingManager.checkIfBillingIsAvailable()) {
            showDialogById(DialogId.BILLING_UNAVAILABLE.ordinal());
        } else {
            billingManager.requestPurchase(productId, this);
        }
    }

    /**
     * Starts a purchases update; its result arrives in onPurchasesUpdateFinished, where the
     * restoring flag makes it re-grant owned products.
     */
    void restorePurchases() {
        if (billingManager == null || !billingAvailable) {
            showDialogById(DialogId.RESTORE_OFFLINE.ordinal());
        } else {
            restoring = true;
            billingManager.updatePurchasesList();
        }
    }

    /** The no-ads card sells the VIP subscription, which plays without ads. */
    private void buyNoAds(String productId) {
        if (billingManager == null || !billingManager.checkIfBillingIsAvailable()) {
            showDialogById(DialogId.BILLING_UNAVAILABLE.ordinal());
        } else {
            billingManager.requestSubscription(productId, this);
        }
    }

    /**
     * Runs only while there is no manager and the shop build flag is on; otherwise billingManager
     * stays null and buy taps show BILLING_UNAVAILABLE. The product list holds every bike id,
     * every world, every gem pack and Subscription0.
     */
    private void initBilling() {
        try {
            if (billingManager == null && BuildFlags.isShopEnabled()) {
                List<String> products = new ArrayList<String>();
                for (BikeType type : BikeType.values()) {
                    for (String id : type.getIds(this)) {
                        products.add(id);
                    }
                }
                for (int id : WORLD_PRODUCT_IDS) {
                    products.add(getString(id));
                }
                for (int id : GemShopPage.PRODUCT_IDS) {
                    products.add(getString(id));
                }
                products.add(getString(R.string.Shop_Item_Subscription0_ID));
                // Google Play builds pass the public key and player details. Other builds use the
                // Amazon store with the same product list, listener and analytics.
                if (BuildFlags.isGooglePlay()) {
                    billingManager = BillingManager.init(this)
                            .withGoogle(PublicKeyProvider.getPublicKey(), products)
                            .withProducts(products)
                            .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                            .withListener(this)
                            .withPayingUser(!progress.isTrialActive())
                            .withCustomPlayerId(getDialogHelper())
                            .withDebug(BuildFlags.isDebug())
                            .build();
                } else {
                    billingManager = BillingManager.init(this)
                            .withAmazon()
                            .withProducts(products)
                            .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                            .withListener(this)
                            .withDebug(BuildFlags.isDebug())
                            .build();
                }
            }
        } catch (Exception e) {
            // A failure here is logged and leaves billingManager null, which the rest of the shop
            // treats as billing being unavailable.
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "initBilling", e);
        }
    }

    // BillingListener

    @Override
    public void onBillingStarted(boolean supported) {
        // Only a supported store is asked for its product list. The answer arrives in
        // onProductsUpdateFinished, which redraws the cards with prices.
        billingAvailable = supported;
        if (supported && billingManager != null) {
            billingManager.updateProductsList();
        }
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        // The cards are rebuilt whether or not the update succeeded. Any price still missing falls
        // back through priceLabel.
        refreshItems();
    }

    /**
     * After a restore, every product the store says is owned is granted again (bikes and worlds;
     * gem packs are consumed, so they never come back).
     */
    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        // Purchases updates that no restore asked for only refresh the cards.
        if (restoring) {
            restoring = false;
            if (!success) {
                showDialogById(DialogId.RESTORE_OFFLINE.ordinal());
            } else if (billingManager != null) {
                for (PurchaseInfo purchase : billingManager.getPurchases()) {
                    // Products with a positive gem value are skipped. Every other owned product is
                    // granted with bought false, so bikes unlock without becoming the current one.
                    if (GemShopPage.getGemValue(getResources(), purchase.getSku()) <= 0) {
                        grantProduct(purchase.getSku(), false);
                    }
                }
            }
        }
        refreshItems();
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo info, PurchaseResult result) {
        // Without purchase info the args stay null, and the dialogs fall back to an empty product
        // name.
        String sku = info != null ? info.getSku() : null;
        Bundle args = null;
        if (sku != null) {
            args = new Bundle();
            args.putString(PRODUCT_ID_ARG, sku);
        }
        switch (result) {
            case SUCCESS:
                // The completed dialog appears only when grantProduct recognised the id. An
                // unknown id is only logged there, and the player sees no dialog.
                if (grantProduct(sku, true)) {
                    showDialogWithArgs(DialogId.PURCHASE_COMPLETED.ordinal(), args);
                }
                break;
            case PRODUCT_ALREADY_OWNED:
                // The store already holds this product, so it is granted again without making it
                // current, to bring the saved progress in line with the store.
                grantProduct(sku, false);
                showDialogById(DialogId.ALREADY_HAS.ordinal());
                break;
            case SKU_INVALID:
            case RECEIPT_INVALID:
            case FAILED:
            default:
                // Every other result, including ones not named here, shows the failed dialog.
                showDialogWithArgs(DialogId.PURCHASE_FAILED.ordinal(), args);
                break;
        }
        refreshItems();
    }

    @Override
    public void onConsumeFinished(String productId, boolean success) {
    }

    @Override
    public void onCancelProduct(String productId) {
        // The dialog appears only when revokeProduct recognised a bike. Worlds and gem packs
        // return false and show nothing.
        if (revokeProduct(productId)) {
            Bundle args = new Bundle();
            args.putString(PRODUCT_ID_ARG, productId);
            showDialogWithArgs(DialogId.PURCHASE_REVOKED.ordinal(), args);
        }
    }

    @Override
    public void onRefundProduct(String productId) {
        if (revokeProduct(productId)) {
            Bundle args = new Bundle();
            args.putString(PRODUCT_ID_ARG, productId);
            showDialogWithArgs(DialogId.PURCHSE_REFUND.ordinal(), args);
        }
    }

    @Override
    public void onException(Exception e) {
        AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "Billing Exception", e);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        // The new expiry is stored in VipManager, and the redraw lets the no-ads card work out its
        // buttons again.
        VipManager.getInstance().setExpirationTime(purchaseInfo.getSubscriptionExpireTime());
        refreshItems();
    }

    /**
     * Gives the player what the store reported as bought: the bike (made current when bought
     * now), the world, or the pack's gems (then consumed). A gift-card id also uses the card up.
     * Returns false for an id the shop doesn't sell.
     */
    boolean grantProduct(String sku, boolean bought) {
        // A null id grants nothing. Otherwise the id is matched as a bike, then a world, then a
        // gem pack, and the first match wins.
        if (sku == null) {
            return false;
        }
        BikeType bike = BikeType.findByBikeId(this, sku);
        if (bike != null) {
            progress.unlockBike(bike);
            if (bought) {
                // Only a fresh purchase makes the bike current and resets the bike flags. Restores
                // and already-owned results leave the current bike unchanged.
                progress.setCurrentBike(bike);
                progress.resetBikeFlags();
            }
            try {
                GiftCardManager.getInstance().setPlayerId(sku);
            } catch (Exception ignore) {
            }
            return true;
        }
        int world = worldForProduct(this, sku);
        if (world > 0) {
            // Clearing the world's level flag opens the world, since the flag read by
            // isLevelUnlocked is true while a world is locked.
            progress.clearLevelFlag(world);
            return true;
        }
        int gems = GemShopPage.getGemValue(getResources(), sku);
        if (gems > 0) {
            // The gems are added first and the product is consumed afterwards, so the same pack
            // can be bought again.
            progress.addPurchasedGems(gems);
            if (billingManager != null) {
                billingManager.consumeProduct(sku);
            }
            return true;
        }
        AnalyticsTracker.getInstance().logWarning("onPurchaseFinished", "Invalid product: " + sku);
        return false;
    }

    /**
     * Takes back a refunded or cancelled bike, as BonusRoundActivity does. Worlds stay open: the
     * progress has no call that locks a world again.
     */
    boolean revokeProduct(String sku) {
        // If the revoked bike is the current one, the player is moved to BikeType.REGULAR first.
        if (sku == null) {
            return false;
        }
        BikeType bike = BikeType.findByBikeId(this, sku);
        if (bike != null) {
            if (progress.getCurrentBike() == bike) {
                progress.setCurrentBike(BikeType.REGULAR);
            }
            progress.unlockBike(bike);
            refreshItems();
            return true;
        }
        return false;
    }

    /**
     * A tap on the tab already shown is ignored, so the list keeps its scroll position.
     */
    private class PageClickListener implements View.OnClickListener {
        private final Page target;

        PageClickListener(Page target) {
            this.target = target;
        }

        @Override
        public void onClick(View v) {
            if (page != target) {
                showPage(target);
            }
        }
    }

    /** One card of the shop. */
    static class ShopItem {
        /**
         * The kind chooses the card's view type in ShopAdapter and how ThumbnailAdapter draws the
         * thumbnail.
         */
        enum Kind {
            BIKE, WORLD, GEMS, NO_ADS, PLAYER
        }

        final Kind kind;
        BikeType bike;
        /**
         * Defaults to -1 for every card that isn't a world, which is why centerOnRequestedItem
         * also requires worldSelected to be positive.
         */
        int worldId = -1;
        int gems;
        String productId;
        boolean owned;
        boolean current;
        boolean purchasable;
        boolean holiday;

        ShopItem(Kind kind) {
            this.kind = kind;
        }
    }

    /** Card of a world or a gem pack: image, name, and a buy button or the owned mark. */
    static class PackHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;
        final TextView buyButton;
        final View ownedMark;

        PackHolder(View v) {
            super(v);
            image = (ImageView) v.findViewById(R.id.ShopPack_Image);
            name = (TextView) v.findViewById(R.id.ShopPack_Name);
            buyButton = (TextView) v.findViewById(R.id.ShopPack_BuyButton);
            ownedMark = v.findViewById(R.id.ShopPack_Owned);
        }
    }

    /**
     * View types for ShopAdapter. Holiday bikes inflate the same bike layout but get the time-left
     * holder, and worlds and gem packs share TYPE_PACK.
     */
    private static final int TYPE_BIKE = 0;
    private static final int TYPE_HOLIDAY_BIKE = 1;
    private static final int TYPE_NO_ADS = 2;
    private static final int TYPE_PACK = 3;
    private static final int TYPE_PLAYER = 4;

    /** The signed-in player's picture, or null (the cards keep their default image). */
    private Drawable playerPicture() {
        // Wraps the signed-in picture from MultiplayerManager for the player card and its
        // thumbnail.
        Bitmap picture = MultiplayerManager.getInstance().getFacebookPicture();
        return picture != null ? new BitmapDrawable(getResources(), picture) : null;
    }

    private class ShopAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * WORLD and GEMS both fall through to TYPE_PACK, and bindPack tells them apart by kind.
         */
        @Override
        public int getItemViewType(int position) {
            ShopItem item = items.get(position);
            switch (item.kind) {
                case BIKE:
                    return item.holiday ? TYPE_HOLIDAY_BIKE : TYPE_BIKE;
                case NO_ADS:
                    return TYPE_NO_ADS;
                case PLAYER:
                    return TYPE_PLAYER;
                default:
                    return TYPE_PACK;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View v;
            switch (viewType) {
                case TYPE_HOLIDAY_BIKE:
                    v = inflater.inflate(R.layout.shop_card_bike, parent, false);
                    FontHelper.applyFonts(parent.getContext(), v);
                    return new ShopTimeLeftViewHolder(v);
                case TYPE_NO_ADS:
                    v = inflater.inflate(R.layout.shop_card_noads, parent, false);
                    FontHelper.applyFonts(parent.getContext(), v);
                    return new ShopNoAdsViewHolder(v);
                case TYPE_PLAYER:
                    v = inflater.inflate(R.layout.shop_card_player, parent, false);
                    FontHelper.applyFonts(parent.getContext(), v);
                    return new ShopMultiplayerViewHolder(v);
                case TYPE_PACK:
                    v = inflater.inflate(R.layout.shop_card_pack, parent, false);
                    FontHelper.applyFonts(parent.getContext(), v);
                    return new PackHolder(v);
                default:
                    v = inflater.inflate(R.layout.shop_card_bike, parent, false);
                    FontHelper.applyFonts(parent.getContext(), v);
                    return new BaseShopCardViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ShopItem item = items.get(position);
            if (holder instanceof ShopMultiplayerViewHolder) {
                // Multiplayer wins (rounds won, as the lobby and the locked worlds count them), the
                // win streak and its best (GameProgress's keys that incrementRaceCount keeps), and
                // the friends from the sign-in ("-" while signed out).
                MultiplayerManager multiplayer = MultiplayerManager.getInstance();
                ((ShopMultiplayerViewHolder) holder).setPlayerInfo(multiplayer.getPlayerName(), playerPicture(),
                        multiplayer.getSkillPoints(), progress.getRacesPlayed(), progress.getBestRank(),
                        multiplayer.isLoggedIn() ? multiplayer.getFriends().size() : -1);
            } else if (holder instanceof ShopNoAdsViewHolder) {
                VipManager vip = VipManager.getInstance();
                ((ShopNoAdsViewHolder) holder).setButtons(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buyNoAds(item.productId);
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        restorePurchases();
                    }
                }, vip.isVipEnabled() && !vip.isSubscriber());
            } else if (holder instanceof BaseShopCardViewHolder) {
                ((BaseShopCardViewHolder) holder).updateCard(ShopActivity.this, textureCache, bikeCard(item));
            } else if (holder instanceof PackHolder) {
                bindPack((PackHolder) holder, item);
            }
        }

        /**
         * A world shows its registry name and thumbnail; a gem pack shows its product name and the
         * gem image. The buy button is hidden when the card isn't purchasable and has no bike
         * price to fall back on, so it shows the store price or Buy.
         */
        private void bindPack(PackHolder holder, final ShopItem item) {
            if (item.kind == ShopItem.Kind.WORLD) {
                holder.name.setText(" " + WorldRegistry.getWorldName(ShopActivity.this, item.worldId) + " ");
                holder.image.setImageResource(WorldRegistry.getWorldThumbnail(ShopActivity.this, item.worldId));
            } else {
                holder.name.setText(" " + getProductName(ShopActivity.this, item.productId) + " ");
                holder.image.setImageResource(R.drawable.wc_gem2);
            }
            holder.ownedMark.setVisibility(item.owned ? View.VISIBLE : View.GONE);
            holder.buyButton.setVisibility(item.purchasable ? View.VISIBLE : View.GONE);
            holder.buyButton.setText(" " + priceLabel(item.productId, null) + " ");
            holder.buyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    purchase(item.productId);
                }
            });
        }
    }

    /**
     * Shared by every thumbnail. It scrolls the main list to the same position, which is correct
     * only because both adapters index the same items list.
     */
    private final ShopThumbnailHolder.ThumbnailClickListener thumbnailClick = new ShopThumbnailHolder.ThumbnailClickListener() {
        @Override
        public void onItemClick(int position) {
            list.scrollToPosition(position);
        }
    };

    /** The strip of thumbnails: a bike's picture, the player's, or the no-ads card's. */
    private class ThumbnailAdapter extends RecyclerView.Adapter<ShopThumbnailHolder> {

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public ShopThumbnailHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.shop_card_thumbnail, parent, false);
            return new ShopThumbnailHolder(parent.getContext(), v);
        }

        @Override
        public void onBindViewHolder(ShopThumbnailHolder holder, int position) {
            ShopItem item = items.get(position);
            if (item.kind == ShopItem.Kind.BIKE) {
                holder.bind(ShopActivity.this, textureCache, bikeCard(item));
            } else {
                // Cards that aren't bikes get the player's picture for the player card, or no
                // drawable for the rest; only the no-ads card gets the no-ads background.
                holder.loadDrawable(ShopActivity.this, item.kind == ShopItem.Kind.PLAYER ? playerPicture() : null, textureCache);
                holder.setNoAdsBackground(item.kind == ShopItem.Kind.NO_ADS);
            }
            // The position captured at bind time is the one scrolled to on a tap; refreshItems
            // rebinds every thumbnail after each rebuild.
            holder.setOnItemClickListener(thumbnailClick, position);
        }
    }
}
