/*
 * Sets up one billing provider, Google or Amazon, through a Builder and exposes it as a
 * process-wide singleton. The singleton forwards each purchase, subscription, consume and query
 * call to that provider. Builder.build checks for the required listener and analytics, creates the
 * provider with a BroadcastBillingListener wrapping a ListenersWrapper, then constructs the
 * manager, which stores itself as the instance getInstance returns. A paying-user flag is
 * persisted in shared preferences and added to analytics headers through a modifier installed in
 * build. So init(context), the with... calls and build must all run before getInstance is used.
 */
package com.eldatec.libs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.eldatec.libs.analytics.AnalyticsHeaderModifier;
import com.eldatec.libs.analytics.AnalyticsInfoRetriever;
import com.eldatec.libs.analytics.AnalyticsManager;
import com.eldatec.libs.billing.amazon.AmazonBilling;
import com.eldatec.libs.billing.google.GoogleBilling;
import com.eldatec.libs.billing.google.ReceiptVerifierServer;
import com.eldatec.libs.billing.google.TfgReceiptVerifierServer;
import com.eldatec.libs.billing.internal.ConsumeOperation;
import com.eldatec.libs.billing.utils.BroadcastBillingListener;
import com.eldatec.libs.core.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingManager {
    /**
     * Preference file name and boolean key under which the paying-user flag survives across
     * launches.
     */
    static final String PREFS_NAME = "bm";
    static final String PREF_PAYING_USER = "pu";

    /**
     * Assigned by the constructor, so it holds the most recently built manager; building again
     * replaces it.
     */
    private static BillingManager instance;

    private final IBilling billing;

    private final SharedPreferences sharedPrefs;
    private final boolean debug;

    private ListenersWrapper listenersWrapper;
    /**
     * In-memory copy of the persisted flag; setPayingUser keeps the two in step.
     */
    private boolean payingUser;

    /**
     * A null payingUser means the builder was given no value, so the stored flag is loaded,
     * defaulting to false; a non-null value overrides and rewrites the stored one. The instance is
     * registered last, so getInstance only ever sees a manager whose fields are all set.
     */
    private BillingManager(Context context, IBilling billing, Boolean payingUser, boolean debug, ListenersWrapper listenersWrapper) {
        this.billing = billing;
        sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.debug = debug;
        this.listenersWrapper = listenersWrapper;

        if (payingUser == null) {
            this.payingUser = sharedPrefs.getBoolean(PREF_PAYING_USER, false);
        } else {
            setPayingUser(payingUser);
        }

        BillingManager.instance = this;
    }

    /**
     * Joins the listeners given to the builder in the same set, so a listener that is already
     * present is not added twice; null is logged and ignored.
     */
    public void addListener(final BillingListener listener) {
        listenersWrapper.add(listener);
    }

    /**
     * Returns true only when the listener was registered and is now removed; null gives false.
     */
    public boolean removeListener(final BillingListener listener) {
        return listenersWrapper.remove(listener);
    }

    /**
     * This and the forwarding methods below do nothing when there is no provider, or return false,
     * an empty list or null, so list results never need a null check.
     */
    public boolean checkIfBillingIsAvailable() {
        if (billing != null) {
            return billing.checkIfBillingIsAvailable();
        }
        return false;
    }

    public void requestPurchase(String productId, final Activity activity) {
        if (billing != null) {
            billing.requestPurchase(productId, activity);
        }
    }

    public void requestPurchase(String productId, final Activity activity, String placement, final Map<String, String> customParams) {
        if (billing != null) {
            billing.requestPurchase(productId, activity, placement, customParams);
        }
    }

    /**
     * The provider interface takes an operation object rather than a bare id, so the id is wrapped
     * here.
     */
    public void consumeProduct(final String productId) {
        if (billing != null) {
            final ConsumeOperation operation = new ConsumeOperation(productId);
            billing.consumeProduct(operation);
        }
    }

    public void requestSubscription(String productId, final Activity activity) {
        if (billing != null) {
            billing.requestSubscription(productId, activity);
        }
    }

    public void requestSubscription(final String productId, final Activity activity, final String placement, final Map<String, String> customParams, String[] granted_skus) {
        if (billing != null) {
            billing.requestSubscription(productId, activity, placement, customParams, granted_skus);
        }
    }

    /**
     * Same as the five-argument form, with null for the granted SKUs.
     */
    public void requestSubscription(final String productId, final Activity activity, final String placement, final Map<String, String> customParams) {
        this.requestSubscription(productId, activity, placement, customParams, null);
    }

    public void updateProductsList() {
        if (billing != null) {
            billing.updateProductsList();
        }
    }

    public void updatePurchasesList() {
        if (billing != null) {
            billing.updatePurchasesList();
        }
    }

    public List<ProductInfo> getProductsList() {
        if (billing != null) {
            return billing.getProductsList();
        }
        return new ArrayList<ProductInfo>();
    }

    public List<PurchaseInfo> getPurchases() {
        if (billing != null) {
            return billing.getPurchases();
        }
        return new ArrayList<PurchaseInfo>();
    }

    public ProductInfo getProduct(String productId) {
        if (billing != null) {
            return billing.getProduct(productId);
        }
        return null;
    }

    public void handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (billing != null) {
            billing.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Any exception thrown while the provider shuts down is swallowed, so teardown code calling
     * this cannot fail here.
     */
    public void onDestroy() {
        if (billing != null) {
            try {
                billing.onDestroy();
            } catch (Exception e) {
            }
        }
    }

    public PurchaseInfo getPurchase(String productId) {
        if (billing != null) {
            return billing.getPurchase(productId);
        }
        return null;
    }

    /**
     * Only GoogleBilling accepts a payload builder; with any other provider this throws
     * UnsupportedOperationException, which also makes build throw when withPayloadBuilder is
     * combined with withAmazon.
     */
    public void setPayloadBuilder(PayloadBuilder builder) {
        if (billing instanceof GoogleBilling) {
            ((GoogleBilling) billing).setPayloadBuilder(builder);
        } else {
            throw new UnsupportedOperationException("The custom payload feature only works with Google");
        }
    }

    /**
     * Same rule as setPayloadBuilder: this throws unless the provider is GoogleBilling.
     */
    public void setCustomPlayerIdProvider(CustomPlayerIdProvider customPlayerIdProvider) {
        if (billing instanceof GoogleBilling) {
            ((GoogleBilling) billing).setCustomPlayerIdProvider(customPlayerIdProvider);
        } else {
            throw new UnsupportedOperationException("The custom player id feature only works with Google");
        }
    }

    public boolean isPayingUser() {
        return payingUser;
    }

    /**
     * Updates memory first, then persists asynchronously with apply; the analytics header reads
     * isPayingUser each time it is built, so the new value appears on the next event.
     */
    public void setPayingUser(boolean payingUser) {
        this.payingUser = payingUser;
        sharedPrefs.edit().putBoolean(PREF_PAYING_USER, payingUser).apply();
    }

    /**
     * Synchronized; an existing manager only causes a log line. A fresh InternalBuilder is always
     * returned, and its build replaces the current instance.
     */
    public static synchronized Builder init(Context context) {
        if (BillingManager.instance != null) {
            Logger.log(null, "BillingManager.init is being called more than once.");
        }

        return new InternalBuilder(context);
    }

    /**
     * Throws IllegalStateException until some builder's build has completed.
     */
    public static BillingManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("You must init the support manager module before calling this method. Start by calling BillingManager.init(context).");
        }
        return instance;
    }

    //region [ListenersWrapper]
    private static class ListenersWrapper implements BillingListener {
        /**
         * Fans every BillingListener callback out to each registered listener. The HashSet keeps
         * listeners unique by equals and hashCode and calls them in no defined order. A listener
         * that adds or removes listeners from inside a callback changes the set during iteration,
         * which HashSet answers with ConcurrentModificationException.
         */
        private final Set<BillingListener> listeners = new HashSet<>();

        private void add(final BillingListener listener) {
            if (listener == null) {
                Logger.log(this, "Tried to add a null listener");
            } else {
                listeners.add(listener);
            }
        }

        private boolean remove(final BillingListener listener) {
            boolean result = false;
            if (listener != null) {
                if (listeners.contains(listener)) {
                    listeners.remove(listener);
                    result = true;
                }
            }
            return result;
        }

        @Override
        public void onProductsUpdateFinished(final boolean success) {
            for (final BillingListener listener : listeners) {
                listener.onProductsUpdateFinished(success);
            }
        }

        @Override
        public void onPurchasesUpdateFinished(final boolean success) {
            for (final BillingListener listener : listeners) {
                listener.onPurchasesUpdateFinished(success);
            }
        }

        @Override
        public void onBillingStarted(final boolean success) {
            for (final BillingListener listener : listeners) {
                listener.onBillingStarted(success);
            }
        }

        @Override
        public void onPurchaseFinished(final PurchaseInfo purchase, final PurchaseResult result) {
            for (final BillingListener listener : listeners) {
                listener.onPurchaseFinished(purchase, result);
            }
        }

        @Override
        public void onConsumeFinished(final String productId, final boolean success) {
            for (final BillingListener listener : listeners) {
                listener.onConsumeFinished(productId, success);
            }
        }

        @Override
        public void onCancelProduct(final String productId) {
            for (final BillingListener listener : listeners) {
                listener.onCancelProduct(productId);
            }
        }

        @Override
        public void onRefundProduct(final String productId) {
            for (final BillingListener listener : listeners) {
                listener.onRefundProduct(productId);
            }
        }

        @Override
        public void onException(final Exception e) {
            for (final BillingListener listener : listeners) {
                listener.onException(e);
            }
        }

        @Override
        public void onSubscriptionExpirationUpdated(final PurchaseInfo subscriptionPurchase) {
            for (final BillingListener listener : listeners) {
                listener.onSubscriptionExpirationUpdated(subscriptionPurchase);
            }
        }
    }
    //endregion

    public static class InternalBuilder extends Builder {

        public InternalBuilder(Context context) {
            super(context);
        }

        /**
         * Supplies a custom receipt verifier. It works before or after withGoogle, because
         * withGoogle only installs the default TfgReceiptVerifierServer when none is set yet.
         */
        public InternalBuilder withReceiptVerifierServer(ReceiptVerifierServer rvs) {
            this.receiptVerifierServer = rvs;
            return this;
        }
    }

    /**
     * The with... calls may come in any order. Build needs withListener, withAnalytics, and
     * exactly one of withGoogle or withAmazon.
     */
    public static class Builder {
        private final Context context;

        private String googlePublicKey;
        private List<String> googleValidatorSkuWhiteList;
        private boolean amazonEnabled;
        private List<String> products;
        private boolean googleEnabled;
        private AnalyticsManager analyticsManager;
        private ListenersWrapper listenersWrapper;
        /**
         * Boxed so that null can mean "not given", which lets the manager fall back to the stored
         * flag.
         */
        private Boolean payingUser;
        private boolean debug;
        /**
         * Protected so that InternalBuilder can set it.
         */
        protected ReceiptVerifierServer receiptVerifierServer;
        private PayloadBuilder payloadBuilder;
        private CustomPlayerIdProvider customPlayerIdProvider;

        public Builder(Context context) {
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null");
            }
            this.context = context;
        }

        public Builder withAnalytics(AnalyticsManager analyticsManager) {
            this.analyticsManager = analyticsManager;
            return this;
        }

        /**
         * Null is ignored, and the wrapper is created lazily, so build treats a missing wrapper as
         * "no listener given".
         */
        public Builder withListener(final BillingListener listener) {
            if (listener != null) {
                if (listenersWrapper == null) {
                    listenersWrapper = new ListenersWrapper();
                }

                listenersWrapper.add(listener);
            }
            return this;
        }

        public Builder withProducts(List<String> products) {
            this.products = products;
            return this;
        }

        /**
         * Throws if withAmazon came first; withAmazon checks the reverse, so at most one provider
         * flag can be set.
         */
        public Builder withGoogle(String publicKey, List<String> skuWhiteList) {
            if (amazonEnabled) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }

            googleEnabled = true;
            googlePublicKey = publicKey;
            googleValidatorSkuWhiteList = skuWhiteList;

            if (receiptVerifierServer == null) {
                receiptVerifierServer = new TfgReceiptVerifierServer();
            }

            return this;
        }

        public Builder withAmazon() {
            if (googleEnabled) {
                throw new IllegalStateException("Cannot use multiple billing providers");
            }

            amazonEnabled = true;
            return this;
        }

        public Builder withPayingUser(boolean payingUser) {
            this.payingUser = payingUser;
            return this;
        }

        public Builder withDebug(boolean debug) {
            this.debug = debug;
            return this;
        }

        public Builder withPayloadBuilder(PayloadBuilder builder) {
            this.payloadBuilder = builder;
            return this;
        }

        public Builder withCustomPlayerId(CustomPlayerIdProvider customPlayerIdProvider) {
            this.customPlayerIdProvider = customPlayerIdProvider;
            return this;
        }

        /**
         * The provider must exist before the manager, because the constructor takes it. The
         * listener receives the manager only at the end, after the payload builder and analytics
         * header are in place.
         */
        public BillingManager build() {
            if (listenersWrapper == null) {
                throw new IllegalStateException("BillingListener required. Please call withListener().");
            }

            if (analyticsManager == null) {
                throw new IllegalStateException("AnalyticsManager required. Please call withAnalytics().");
            }

            final BillingAnalytics billingAnalytics = new BillingAnalytics(analyticsManager);
            // Provider callbacks go to this listener, which wraps the same ListenersWrapper the
            // manager later uses for addListener and removeListener.
            final BroadcastBillingListener listener = new BroadcastBillingListener(context, listenersWrapper);

            final IBilling billing;

            // Google is tested first, but the mutual-exclusion checks mean only one flag can be
            // true here.
            if (googleEnabled) {
                billing = new GoogleBilling(context, products, googlePublicKey, billingAnalytics, listener, receiptVerifierServer, googleValidatorSkuWhiteList, AnalyticsInfoRetriever.getFirstInstallId(context), customPlayerIdProvider, debug);
            } else if (amazonEnabled) {
                billing = new AmazonBilling(context, products, billingAnalytics, listener);
            } else {
                throw new IllegalStateException("No billing provider specified. You need to call either withGoogle() or withAmazon().");
            }
            final BillingManager billingManager = new BillingManager(context, billing, payingUser, debug, listenersWrapper);
            if (payloadBuilder != null) {
                billingManager.setPayloadBuilder(payloadBuilder);
            }

            // The modifier captures billingManager and calls isPayingUser on every header edit, so
            // headers follow later setPayingUser calls rather than the value at build time.
            analyticsManager.addHeaderModifier(new AnalyticsHeaderModifier() {
                @Override
                public void editHeader(Map<String, String> parameters) {
                    parameters.put("is_paying_user", String.valueOf(billingManager.isPayingUser()));
                }
            });

            listener.setBillingManager(billingManager);

            return billingManager;
        }
    }
}
