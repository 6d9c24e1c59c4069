/*
 * Shows a screen that offers the gem pack covering the rubies a duel is missing, and runs the
 * in-app purchase for it through BillingManager. onCreateView binds the views, reads from the
 * arguments the missing ruby count and the duel fragment to return to, and builds the billing
 * manager. The billing callbacks then chain together: setup, product list refresh, offer display,
 * purchase list refresh and consumption. The buy button starts a purchase; its result arrives
 * through onActivityResult and onPurchaseFinished, and success or the back button shows the duel
 * fragment again. onDestroy and onConsumeFinished share consumingPurchase and destroyWhenConsumed,
 * so the billing manager is kept until a running consume ends.
 */
package com.dorrevo.bikerace.duel.views;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.eldatec.libs.billing.BillingListener;
import com.eldatec.libs.billing.BillingManager;
import com.eldatec.libs.billing.PayloadBuilder;
import com.eldatec.libs.billing.PurchaseInfo;
import com.dorrevo.bikerace.AnalyticsTracker;
import com.dorrevo.bikerace.BuildFlags;
import com.dorrevo.bikerace.GameProgress;
import com.dorrevo.bikerace.activities.ActivityIntents;
import com.dorrevo.bikerace.activities.BaseActivity;
import com.dorrevo.bikerace.activities.BaseFacebookFragment;
import com.dorrevo.bikerace.activities.BikeRaceApplication;
import com.dorrevo.bikerace.activities.BitmapCache;
import com.dorrevo.bikerace.security.keys.PublicKeyProvider;
import com.dorrevo.bikerace.dialogs.GenericDialog;
import com.dorrevo.bikerace.duel.DuelManager;
import com.dorrevo.bikerace.duel.DuelLobby;
import com.dorrevo.bikerace.duel.model.UpgradeTimer;
import com.dorrevo.bikerace.fest.PlayerProfile;
import com.dorrevo.bikerace.vip.VipManager;
import com.xinggang.motofree.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotEnoughRubiesFragment extends BaseFacebookFragment implements BillingListener, DuelLobby.DuelEventListener {
    /**
     * Index i matches productIds index i and the descriptor "gempack" + (i + 1), so one loop index
     * selects the image, the store product and the pack data together.
     */
    private static final int[] rubyImages = {
            R.drawable.fest_shop_ruby1,
            R.drawable.fest_shop_ruby2,
            R.drawable.fest_shop_ruby3,
            R.drawable.fest_shop_ruby4,
            R.drawable.fest_shop_ruby5
    };

    private TextView title;
    private ImageView backButton;

    private View caption;
    private TextView caption1;
    private ImageView captionCoin;
    private TextView captionCoinValue;

    private TextView secondCaption;
    private ImageView offerImage;

    private ImageView startButton;
    private TextView startButtonText;
    private ImageView startButtonRuby;
    private TextView startButtonValue;

    /**
     * Stays null until initBillingManager runs; onDestroy or a finished consume can set it back to
     * null, so every callback checks it first.
     */
    private BillingManager billingManager = null;
    /**
     * Set from the setup result in onBillingStarted and read by the buy button check.
     */
    private boolean billingAvailable = false;
    /**
     * True from the moment consumeProduct is called until onConsumeFinished; while it is set,
     * onDestroy does not release the billing manager.
     */
    private boolean consumingPurchase = false;
    /**
     * Stays empty until updateOfferDisplay picks a pack; the buy button treats an empty id as
     * billing unavailable.
     */
    private String selectedProductId = "";

    private List<String> productIds = null;

    private DuelManager duelSession;
    private DuelLobby duelLobby;
    private UpgradeTimer potInfo;
    private BaseFacebookFragment duelFragment;

    /**
     * Set by onDestroy when it runs during a consume, so onConsumeFinished releases the billing
     * manager instead of refreshing purchases.
     */
    private boolean destroyWhenConsumed = false;

    private int rubyCount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView is assigned before super.onCreateView, so the base class sees the inflated
        // layout.
        rootView = inflater.inflate(R.layout.duel_not_enough_rubies_fragment, container, false);
        super.onCreateView(inflater, container, savedInstanceState);
        try {
            this.duelSession = DuelManager.getInstance();
            this.duelLobby = duelSession.getLobby();
            this.potInfo = this.duelLobby.getUpgrade();

            // The five store ids are added in pack order and must be filled before
            // initBillingManager, which passes this list to the billing builder.
            this.productIds = new ArrayList<>();
            this.productIds.add(getResources().getString(R.string.Shop_Item_Fest_0GemID));
            this.productIds.add(getResources().getString(R.string.Shop_Item_Fest_1GemID));
            this.productIds.add(getResources().getString(R.string.Shop_Item_Fest_2GemID));
            this.productIds.add(getResources().getString(R.string.Shop_Item_Fest_3GemID));
            this.productIds.add(getResources().getString(R.string.Shop_Item_Fest_4GemID));

            // Binds the view fields; it must come before setStartEnabled, which uses startButton.
            performFacebookLogin();
            setStartEnabled(true);

            initBillingManager();

            Bundle args = getArguments();
            ActivityIntents.ExtrasReader extras = new ActivityIntents.ExtrasReader(args);
            // Kept so closeScreen can show the same duel fragment again.
            this.duelFragment = extras.getDuelFragment().createScreen();
            // The offer display compares this count against pack sizes; a value of zero or less
            // makes it close the screen.
            this.rubyCount = extras.getDuelMissingRubies();

            baseFacebookActivity.setDefaultLayoutFont(rootView.findViewById(R.id.Duel_NotEnoughRubies_Root));

            backButton.setOnClickListener(backClickListener);
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onCreate", e);
            if (baseFacebookActivity != null) {
                baseFacebookActivity.onBackPressed();
            }
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onCreate", e);
            throw e;
        }
        return rootView;
    }

    @Override
    public void onStart() {
        try {
            super.onStart();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStart", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStart", e);
            throw e;
        }
    }

    @Override
    public void onResume() {
        try {
            super.onResume();
            // Registers for connection and maintenance events while visible; onStop removes the
            // same listener.
            DuelManager.matchStore.addListener(this);
            BikeRaceApplication app = (BikeRaceApplication) baseFacebookActivity.getApplication();
            // Music resumes only if the window already has focus; otherwise onWindowFocusChanged
            // resumes it once focus arrives.
            if (baseFacebookActivity.hasWindowFocus()) app.getMusicManager().resumeMusic();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onResume", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onResume", e);
            throw e;
        }
    }

    @Override
    public void onPause() {
        try {
            super.onPause();
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onPause", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onPause", e);
            throw e;
        }
    }

    @Override
    public void onStop() {
        try {
            super.onStop();
            // The null check keeps onStop from failing if matchStore was never set.
            if (DuelManager.matchStore != null) {
                DuelManager.matchStore.removeListener(this);
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onStop", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onStop", e);
            throw e;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroy() {
        try {
            super.onDestroy();
            // While a purchase is being consumed, the billing manager is released once consumption finishes
            if (!consumingPurchase) {
                if (billingManager != null) {
                    billingManager.onDestroy();
                    billingManager = null;
                }
            } else {
                destroyWhenConsumed = true;
            }
        } catch (Exception e) {
            AnalyticsTracker.getInstance().logExceptionWithMessage(getClass().getName(), "onDestroy", e);
        } catch (Error e) {
            AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "onDestroy", e);
            throw e;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Resumes music only when the activity is resumed and the window gains focus; this covers
        // the case where focus comes after onResume.
        if (baseFacebookActivity != null && baseFacebookActivity.isActivityResumed() && hasFocus) {
            BikeRaceApplication app = (BikeRaceApplication) baseFacebookActivity.getApplication();
            app.getMusicManager().resumeMusic();
        }
    }

    @Override
    public void closeScreen() {
        if (baseFacebookActivity != null) {
            baseFacebookActivity.showFragment(R.id.Duel_Root, duelFragment);
        }
    }

    @Override
    public View getRootView() {
        // Returns the inner root container, not the inflated top view.
        return rootView.findViewById(R.id.Duel_NotEnoughRubies_Root);
    }

    @Override
    public BitmapCache.BackgroundId getBackgroundType() {
        return BitmapCache.BackgroundId.DUEL;
    }

    @Override
    public boolean shouldOverrideUrl(String command) {
        return false;
    }

    @Override
    public boolean handlesOpenApp() {
        return false;
    }

    @Override
    public boolean handlesCloseApp() {
        return false;
    }

    @Override
    public void onOpenApp() {
    }

    @Override
    public void onCloseApp() {
    }

    @Override
    public Dialog createDialog(final int id) {
        Dialog dlg = null;
        GenericDialog.ActionListener onOk = new GenericDialog.ActionListener() {
            @Override
            public void onAction() {
                closeScreen();
            }
        };
        if (baseFacebookActivity != null) {
            if (isAdded()) {
                if (id == BaseActivity.DialogId.DUEL_FAILED_TO_FILL_POT.ordinal()) {
                    String message = String.format("Failed to fill pot. Please try again later.");
                    String ok = String.format(getString(R.string.General_OK));
                    dlg = new GenericDialog(baseFacebookActivity, message, ok, onOk);
                } else if (id == BaseActivity.DialogId.DUEL_FAILED_TO_START_UPGRADE.ordinal()) {
                    String message = String.format("Failed to start bike upgrade. Please try again later.");
                    String ok = String.format(getString(R.string.General_OK));
                    dlg = new GenericDialog(baseFacebookActivity, message, ok, onOk);
                } else {
                    dlg = super.createDialog(id);
                }
            }
        }
        if (dlg != null) {
            // On dismiss the dialog is removed from the activity by id, so a later request for the
            // same id builds a new one.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    baseFacebookActivity.removeDialog(id);
                }
            });
        }
        return dlg;
    }

    private void performFacebookLogin() {
        // Only binds view fields from rootView; it makes no login calls.
        this.title = (TextView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_Title);
        this.backButton = (ImageView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_BackButton);

        this.caption = this.rootView.findViewById(R.id.Duel_NotEnoughRubies_Caption);
        this.caption1 = (TextView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_Caption1);
        this.captionCoin = (ImageView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_CaptionCoin);
        this.captionCoinValue = (TextView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_CaptionCoinValue);

        this.startButton = (ImageView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_StartButton);
        this.startButtonText = (TextView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_StartButtonText);
        this.startButtonRuby= (ImageView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_StartButtonRuby);
        this.startButtonValue = (TextView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_StartButtonValue);

        this.secondCaption = (TextView) this.rootView.findViewById(R.id.Duel_NotEnoughRubies_SecondCaption2);
        this.offerImage = (ImageView)this.rootView.findViewById(R.id.Duel_NotEnoughRubies_OfferImage);
    }

    private void updateOfferDisplay() {
        // A count of zero or less asks for the duel fragment; the code below still runs and fills
        // the texts.
        if (this.rubyCount <= 0) {
            closeScreen();
        }
        int gemsCount = 0;
        String rubyName = "";
        String price = "";
        selectedProductId = "";
        // Pick the smallest gem pack that covers the missing rubies, or the largest one
        for (int i = 0; i < 5; ++i) {
            String gemID = "gempack" + Integer.toString(i + 1);
            PlayerProfile.RubyDescriptor rubyDescriptor = this.duelLobby.getRubyDescriptor(gemID);
            if (rubyDescriptor.getGemsCount() >= rubyCount || i == 4) {
                rubyName = rubyDescriptor.getName();
                gemsCount = rubyDescriptor.getGemsCount();
                selectedProductId = productIds.get(i);
                // Needs the product list already loaded, which holds because this method runs from
                // onProductsUpdateFinished after a successful update.
                price = billingManager.getProduct(selectedProductId).getPrice();
                this.offerImage.setImageDrawable(ContextCompat.getDrawable(baseFacebookActivity, rubyImages[i]));
                break;
            }
        }
        this.captionCoinValue.setText(" " + rubyCount + " ");
        this.startButtonValue.setText(" " + gemsCount + " ");
        this.secondCaption.setText(" " + rubyName + " ");
        this.startButtonText.setText(" " + price + " ");

        setStartEnabled(true);
    }

    View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            closeScreen();
        }
    };

    View.OnClickListener buyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Shows the billing-unavailable dialog when no pack is selected, when there is no
            // billing manager, or when the availability check fails while setup had reported
            // success; otherwise it starts the purchase.
            if (selectedProductId == null || selectedProductId.isEmpty()
                    || billingManager == null || (!billingManager.checkIfBillingIsAvailable() && billingAvailable)) {
                baseFacebookActivity.showDialogById(BaseActivity.DialogId.BILLING_UNAVAILABLE.ordinal());
            } else {
                // The tag names this screen as the purchase source; the result comes back through
                // onActivityResult and then onPurchaseFinished.
                billingManager.requestPurchase(selectedProductId, baseFacebookActivity, "DuelNotEnoughRubies", new HashMap<String, String>());
            }
        }
    };

    /**
     * Disabling both dims the button and removes its listener, so taps do nothing while the
     * connection is down.
     */
    private void setStartEnabled(boolean enableIt) {
        if (enableIt) {
            this.startButton.setAlpha(1.0f);
            this.startButton.setOnClickListener(buyClickListener);
        } else {
            this.startButton.setAlpha(0.4f);
            this.startButton.setOnClickListener(null);
        }
    }

    @Override
    public void onConnectionProblem() {
        setStartEnabled(false);
    }

    @Override
    public void onConnectionStabilized() {
        setStartEnabled(true);
    }

    @Override
    public void onAppOutdated() {
        ((DuelActivity)baseFacebookActivity).notifyAppOutdated();
    }

    @Override
    public void onMaintenance() {

    }

    private void initBillingManager() {
        if (billingManager == null) {
            // The payload is built each time a purchase requests it, so it reads the lobby's
            // current player id at that moment.
            PayloadBuilder payloadBuilder = new PayloadBuilder() {
                @Override
                public Map<String, String> onPayloadRequested() {
                    HashMap<String, String> payload = new HashMap<>();
                    payload.put("player_id", duelLobby.getPlayerId());

                    return payload;
                }
            };

            if (!BuildFlags.isProfileConfigValid()) {
                // Thrown before any billing setup; onCreateView catches it, logs it and backs out
                // of the screen.
                throw new IllegalStateException("Check the profile config");
            }

            // Users on an active trial are reported to billing as not paying.
            boolean payingUser = !(GameProgress.getInstance().isTrialActive());

            // The builder gets productIds for both the Google setup and the product list, which is
            // why the list has to be filled first.
            billingManager = BillingManager.init(baseFacebookActivity)
                    .withGoogle(PublicKeyProvider.getPublicKey(), productIds)
                    .withProducts(productIds)
                    .withAnalytics(AnalyticsTracker.getInstance().getAnalytics())
                    .withListener(this)
                    .withPayingUser(payingUser)
                    .withPayloadBuilder(payloadBuilder)
                    .withCustomPlayerId(baseFacebookActivity.getDialogHelper())
                    .withDebug(BuildFlags.isDebug())
                    .build();
        }
    }

    @Override
    public void onProductsUpdateFinished(boolean success) {
        // A failed update leaves the offer texts and selectedProductId empty; a success refreshes
        // purchases, so old ones get consumed, and then fills the offer.
        if (success) {
            if (billingManager != null) {
                billingManager.updatePurchasesList();

                updateOfferDisplay();
            }
        }
    }

    @Override
    public void onPurchasesUpdateFinished(boolean success) {
        if (success) {
            if (billingManager != null) {
                List<PurchaseInfo> purchaseList = billingManager.getPurchases();
                if (purchaseList != null) {
                    // Consumes only the first owned purchase that matches a gem pack, then
                    // returns. onConsumeFinished refreshes the list again, so the next match is
                    // consumed on the following pass until none are left.
                    for (int i = 0; i < purchaseList.size(); i++) {
                        String sku = purchaseList.get(i).getSku();
                        if (productIds.contains(sku)) {
                            consumingPurchase = true;
                            billingManager.consumeProduct(sku);
                            return;
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onBillingStarted(boolean setupResult) {
        // Product loading only starts after a successful setup; after a failed one nothing more is
        // requested.
        this.billingAvailable = setupResult;

        if (setupResult) {
            if (billingManager != null) {
                billingManager.updateProductsList();
            }
        }
    }

    @Override
    public void onPurchaseFinished(PurchaseInfo purchaseInfo, BillingListener.PurchaseResult purchaseResult) {
        if (purchaseResult != null) {
            // A null result skips the whole block, including the pending-purchase update below.
            switch (purchaseResult) {
                case PRODUCT_ALREADY_OWNED:
                    baseFacebookActivity.showDialogById(BaseActivity.DialogId.PURCHASE_CANCELED_BY_USER.ordinal());
                    break;
                case RECEIPT_INVALID:
                case FAILED:
                case SKU_INVALID:
                    // The sku goes into the dialog arguments only when it is known; otherwise the
                    // dialog is shown with null arguments.
                    Bundle extras = null;
                    if (purchaseInfo.getSku() != null) {
                        extras = new Bundle();
                        extras.putString("productId", purchaseInfo.getSku());
                    }
                    baseFacebookActivity.showDialogWithArgs(BaseActivity.DialogId.PURCHASE_FAILED.ordinal(), extras);
                    break;
                case SUCCESS:
                    if (billingManager != null) {
                        // Refreshing purchases starts consumption of the bought pack through
                        // onPurchasesUpdateFinished before the screen goes back to the duel.
                        billingManager.updatePurchasesList();
                    }

                    closeScreen();
                    break;
                default:
                    break;
            }
            // Runs for every non-null result, failures and the default case included: any earlier
            // pending purchase is cleared, then the lobby is marked as having one pending.
            duelLobby.clearPendingPurchase();
            duelLobby.setPurchasePending(true);
        }
    }

    @Override
    public void onConsumeFinished(String sku, boolean result) {
        // Cleared even when consumption fails, so a later onDestroy releases the billing manager
        // itself.
        consumingPurchase = false;
        if (result) {
            GameProgress gameProgress = GameProgress.getInstance();
            // After a successful consume, bike flags are reset for players still on a trial.
            if (gameProgress.isTrialActive()) {
                gameProgress.resetBikeFlags();
            }

            if (billingManager != null) {
                // A deferred release from onDestroy happens here; otherwise purchases are
                // refreshed to consume the next matching pack.
                if (destroyWhenConsumed) {
                    billingManager.onDestroy();
                    billingManager = null;
                } else {
                    billingManager.updatePurchasesList();
                }
            }
        }
    }

    @Override
    public void onCancelProduct(String sku) {

    }

    @Override
    public void onRefundProduct(String sku) {

    }

    @Override
    public void onException(Exception exception) {
        AnalyticsTracker.getInstance().logErrorWithMessage(getClass().getName(), "Billing Exception", exception);
    }

    @Override
    public void onSubscriptionExpirationUpdated(PurchaseInfo purchaseInfo) {
        // Passes the subscription expiry time from billing to VipManager.
        VipManager.getInstance().setExpirationTime(purchaseInfo.getSubscriptionExpireTime());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (billingManager != null) {
            // The purchase flow finishes in another activity, so its result is handed to the
            // billing manager, which then reports through onPurchaseFinished.
            billingManager.handleActivityResult(requestCode, resultCode, data);
        }
    }
}
