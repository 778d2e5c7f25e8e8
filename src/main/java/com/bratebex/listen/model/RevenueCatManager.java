/*
 * Wraps the RevenueCat Purchases SDK in one shared instance that configures the SDK, runs its
 * asynchronous calls and caches what they return. init must run first with a non-null key, because
 * every public action returns silently while apiKey is null. Each SDK callback stores its result
 * in one of the current* fields and then hands it to every registered RevenueCatListener through
 * the private on* dispatch methods. The getters and the premium and subscription checks then read
 * only those cached fields, so they reflect the last callback that arrived.
 */
package com.bratebex.listen.model;

import android.app.Activity;
import android.util.Log;

import com.bratebex.listen.controller.ListenMainApplication;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.revenuecat.purchases.EntitlementInfo;
import com.revenuecat.purchases.EntitlementInfos;
import com.revenuecat.purchases.Offering;
import com.revenuecat.purchases.Offerings;
import com.revenuecat.purchases.Package;
import com.revenuecat.purchases.PurchaserInfo;
import com.revenuecat.purchases.Purchases;
import com.revenuecat.purchases.PurchasesError;
import com.revenuecat.purchases.Store;
import com.revenuecat.purchases.interfaces.GetSkusResponseListener;
import com.revenuecat.purchases.interfaces.MakePurchaseListener;
import com.revenuecat.purchases.interfaces.ReceiveOfferingsListener;
import com.revenuecat.purchases.interfaces.ReceivePurchaserInfoListener;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class RevenueCatManager {

    private static final String TAG = RevenueCatManager.class.getSimpleName();

    private static final String BRAND_CODE_TAG = "brandcode";
    private static final String SHEPHERD_USER_ID_TAG = "shepherd_user_id";

    private static final String PREMIUM_SKU = "premium";
    private static final int SUPPORT_CHECKS = 2;

    /**
     * Lazily created single instance; every caller of getInstance shares the caches and listener
     * set below.
     */
    private static RevenueCatManager instance;

    public static RevenueCatManager getInstance() {
        if (instance == null)
            instance = new RevenueCatManager();
        return instance;
    }

    private RevenueCatManager() {
    }

    /**
     * Set only by init; stays null when init gets a null key, and that null makes login, logout,
     * the checks, purchase, restore and refresh do nothing.
     */
    private String apiKey = null;
    /**
     * A copy-on-write list lets dispatch loops iterate a snapshot, so a listener that adds or
     * removes listeners during a callback does not disturb the loop.
     */
    private CopyOnWriteArrayList<RevenueCatListener> listeners = new CopyOnWriteArrayList<>();

    private boolean billingSupported = false;
    private boolean subscriptionsSupported = false;
    /**
     * Counts how many of the two support callbacks in init have returned; completion is signalled
     * when it reaches SUPPORT_CHECKS.
     */
    private int supportChecks = 0;

    /**
     * Results of the last successful SDK callbacks, null until one arrives; a failed call leaves
     * the previous value in place.
     */
    private Offerings currentOfferings;
    private Offering currentOffering;
    private List<SkuDetails> currentSkus;
    private Purchase currentPurchase;
    private PurchaserInfo currentPurchaserInfo;

    private ListenMainApplication app = ListenMainApplication.getInstance();

    /**
     * Picks identified or anonymous configuration depending on whether a user ID is stored in
     * settings, then starts the two support checks that together end initialisation.
     */
    public void init(String theApiKey, String brandCode) {
        Log.d(TAG, "init()");

        Purchases.setDebugLogsEnabled(true);

        String userId = app.settings.getString("userIdv9");
        apiKey = theApiKey;

        Log.d(TAG, "userId: " + userId);
        Log.d(TAG, "apiKey: " + (apiKey != null ? "set" : "null"));
        Log.d(TAG, "brandCode: " + brandCode);

        if (apiKey != null) {
            // Logged in
            if (userId != null) {
                Log.d(TAG, "Initialising with user ID (" + userId + ")");

                Map<String, String> subscriberAttributes = new HashMap<>();
                subscriberAttributes.put(SHEPHERD_USER_ID_TAG, userId);
                subscriberAttributes.put(BRAND_CODE_TAG, brandCode);

                // setAttributes is called after configure because configure creates the shared
                // instance it is called on.
                Purchases.configure(app, apiKey, userId);
                Purchases.getSharedInstance().setAttributes(subscriberAttributes);
            }
            // Not logged in
            else {
                Log.d(TAG, "Initialising with no user ID");

                Map<String, String> subscriberAttributes = new HashMap<>();
                subscriberAttributes.put(BRAND_CODE_TAG, brandCode);

                // With no stored user ID the SDK is configured anonymously and only the brand code
                // attribute is attached.
                Purchases.configure(app, apiKey);
                Purchases.getSharedInstance().setAttributes(subscriberAttributes);
            }

            // Reset so a repeated init counts its own two callbacks afresh.
            supportChecks = 0;

            Purchases.isBillingSupported(app, isBillingSupported -> {
                billingSupported = isBillingSupported;
                Log.d(TAG, "billingSupported: " + billingSupported);

                supportChecks++;

                // The callbacks may return in either order; whichever arrives second raises the
                // count to 2 and fires onInitComplete with both flags. For example, billing
                // returns first (count 1, no event), then subscriptions (count 2, event with both
                // values).
                if (supportChecks == SUPPORT_CHECKS)
                    onInitComplete(billingSupported, subscriptionsSupported);
            });

            Purchases.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS, app, isSupported -> {
                subscriptionsSupported = isSupported;
                Log.d(TAG, "subscriptionsSupported: " + subscriptionsSupported);

                supportChecks++;

                if (supportChecks == SUPPORT_CHECKS)
                    onInitComplete(billingSupported, subscriptionsSupported);
            });
        }
        else {
            // With a null key no support checks start, so listeners never receive onInitComplete.
            Log.e(TAG, "RevenueCat not initialising");
            Log.e(TAG, "apiKey: " + apiKey);
        }
    }

    /**
     * Attaches the user and brand attributes to the current user, then identifies it. A null
     * userId does nothing.
     */
    public void login(String userId, String brandCode) {
        Log.d(TAG, "login()");

        if (apiKey == null)
            return;

        Log.d(TAG, "userId: " + userId);
        Log.d(TAG, "brandCode: " + brandCode);

        if (userId != null) {
            Map<String, String> subscriberAttributes = new HashMap<>();
            subscriberAttributes.put(SHEPHERD_USER_ID_TAG, userId);
            subscriberAttributes.put(BRAND_CODE_TAG, brandCode);

            Purchases.getSharedInstance().setAttributes(subscriberAttributes);
            Purchases.getSharedInstance().identify(userId, new ReceivePurchaserInfoListener() {
                @Override
                public void onReceived(PurchaserInfo purchaserInfo) {
                    Log.d(TAG, "onReceived()");
                    Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());

                    currentPurchaserInfo = purchaserInfo;

                    onLogin(purchaserInfo);
                }

                @Override
                public void onError(PurchasesError error) {
                    Log.e(TAG, "onError()");
                    Log.e(TAG, "error: " + error.toString());

                    // A failed identify is reported to listeners through onRestoreError; the
                    // listener interface has no separate login error event.
                    onRestoreError(error);
                }
            });
        }
    }

    public void logout() {
        Log.d(TAG, "logout()");

        if (apiKey == null)
            return;

        // The user-ID attribute is overwritten on the current user before reset() switches the SDK
        // away from that user.
        Map<String, String> subscriberAttributes = new HashMap<>();
        subscriberAttributes.put(SHEPHERD_USER_ID_TAG, "");

        Purchases.getSharedInstance().setAttributes(subscriberAttributes);
        Purchases.getSharedInstance().reset();
    }

    /**
     * Fetches offerings, caches them and the current offering that getPremiumSku and
     * getPremiumPackage read, then notifies listeners.
     */
    public void checkOfferings() {
        Log.d(TAG, "checkOfferings()");

        if (apiKey == null)
            return;

        Purchases.getSharedInstance().getOfferings(new ReceiveOfferingsListener() {
            @Override
            public void onReceived(Offerings offerings) {
                Log.d(TAG, "onReceived()");
                Log.d(TAG, "offerings: " + offerings.toString());

                currentOfferings = offerings;

                // The current offering is refreshed only for non-null offerings; otherwise the
                // previous one is kept.
                if (currentOfferings != null) {
                    currentOffering = currentOfferings.getCurrent();
                    Log.d(TAG, "sku: " + getPremiumSku());
                }

                onOfferings(offerings);
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, "onError()");
                Log.e(TAG, "error: " + error.toString());

                onOfferingsError(error);
            }
        });
    }

    /**
     * Requests store details for the given subscription SKUs, caches the list for getSubscriptions
     * and passes it to listeners.
     */
    public void checkSubscriptions(List<String> skus) {
        Log.d(TAG, "checkSubscriptions(" + skus + ")");

        if (apiKey == null)
            return;

        Purchases.getSharedInstance().getSubscriptionSkus(skus, new GetSkusResponseListener() {
            @Override
            public void onReceived(List<SkuDetails> skus) {
                Log.d(TAG, "onReceived()");
                Log.d(TAG, "skus: " + skus.toString());

                currentSkus = skus;

                onSubscriptions(skus);
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, "onError()");
                Log.e(TAG, "error: " + error.toString());

                onSubscriptionsError(error);
            }
        });
    }

    /**
     * Starts the store purchase flow for a package from the current offering; the outcome arrives
     * asynchronously in onPurchase or onPurchaseError.
     */
    public void makePurchase(Activity activity, Package sku) {
        Log.d(TAG, "makePurchase(" + sku + ")");

        if (apiKey == null)
            return;

        try {
            Purchases.getSharedInstance().purchasePackage(activity, sku, new MakePurchaseListener() {
                @Override
                public void onCompleted(Purchase purchase, PurchaserInfo purchaserInfo) {
                    Log.d(TAG, "onCompleted()");
                    Log.d(TAG, "purchase: " + purchase.toString());
                    Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());

                    currentPurchase = purchase;
                    currentPurchaserInfo = purchaserInfo;

                    onPurchase(purchase, purchaserInfo);
                }

                @Override
                public void onError(PurchasesError error, boolean userCancelled) {
                    Log.e(TAG, "onError()");
                    Log.e(TAG, "error: " + error.toString());
                    Log.e(TAG, "userCancelled: " + userCancelled);

                    onPurchaseError(error, userCancelled);
                }
            });
        }
        catch (Exception e) {
            Log.e(TAG, "onError()");
            Log.e(TAG, "Exception: " + e.getMessage());

            e.printStackTrace();

            onPurchaseError(null, false);
        }
    }

    /**
     * Restores the user's earlier purchases and replaces the cached purchaser info with the
     * result.
     */
    public void restorePurchases() {
        Log.d(TAG, "restorePurchases()");

        if (apiKey == null)
            return;

        Purchases.getSharedInstance().restorePurchases(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                Log.d(TAG, "onReceived()");
                Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());

                currentPurchaserInfo = purchaserInfo;

                onRestore(purchaserInfo);
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, "onError()");
                Log.e(TAG, "error: " + error.toString());

                onRestoreError(error);
            }
        });
    }

    /**
     * Refreshes the cached purchaser info only; no listener is told, and errors are just logged.
     */
    public void updatePurchaserInfo() {
        Log.d(TAG, "updatePurchaserInfo()");

        if (apiKey == null)
            return;

        Purchases.getSharedInstance().getPurchaserInfo(new ReceivePurchaserInfoListener() {
            @Override
            public void onReceived(PurchaserInfo purchaserInfo) {
                Log.d(TAG, "onReceived()");
                Log.d(TAG, "purchaserInfo: " + purchaserInfo.toString());

                currentPurchaserInfo = purchaserInfo;
            }

            @Override
            public void onError(PurchasesError error) {
                Log.e(TAG, "onError()");
                Log.e(TAG, "error: " + error.toString());
            }
        });
    }

    public Offerings getProducts() {
        return currentOfferings;
    }

    public List<SkuDetails> getSubscriptions() {
        return currentSkus;
    }

    public Purchase getPurchase() {
        return currentPurchase;
    }

    public PurchaserInfo getPurchaserInfo() {
        return currentPurchaserInfo;
    }

    /**
     * True only when cached purchaser info exists and the ENTITLEMENT entitlement is active. Any
     * exception thrown while reading the entitlement is swallowed and gives false.
     */
    public boolean isSubscribed() {
        try {
            if (currentPurchaserInfo != null) {
                if (currentPurchaserInfo.getEntitlements().get(ENTITLEMENT).isActive()) {
                    return true;
                }
            }
        } catch (Exception e) {}

        return false;
    }

    /**
     * False until both support callbacks from init have set their flags to true.
     */
    public boolean isSubcriptionSupported() {
        return billingSupported && subscriptionsSupported;
    }

    /**
     * Returns the SKU of the first package in the current offering. With no offering loaded, no
     * packages, or a package without a product, it returns the fixed "premium" value.
     */
    public String getPremiumSku() {
        // Use the sku from the offering if available
        if (currentOffering != null) {
            List<Package> packages = currentOffering.getAvailablePackages();
            if (packages != null && packages.size() > 0) {
                Package pack = packages.get(0);

                SkuDetails skuProduct = pack.getProduct();
                if (skuProduct != null) {
                    return skuProduct.getSku();
                }
            }
        }

        return PREMIUM_SKU;
    }

    /**
     * Same first-package choice as getPremiumSku, but returns null instead of a fallback.
     */
    public Package getPremiumPackage() {
        if (currentOffering != null) {
            List<Package> packages = currentOffering.getAvailablePackages();
            if (packages != null && packages.size() > 0) {
                return packages.get(0);
            }
        }

        return null;
    }

    /**
     * Looks only at active entitlements: true when the ENTITLEMENT entry is active and its store
     * is the Play Store, false in every other case, including before any purchaser info is cached.
     */
    public boolean isPlayStorePurchase() {
        Log.e("SUB", "isPlayStorePurchase()");

        if (currentPurchaserInfo != null) {
            EntitlementInfos entitlements = currentPurchaserInfo.getEntitlements();

            if (entitlements != null) {

                Map<String, EntitlementInfo> activeInfos = entitlements.getActive();

                if (activeInfos != null && activeInfos.containsKey(ENTITLEMENT)) {
                    EntitlementInfo info = activeInfos.get(ENTITLEMENT);
                    if (info != null) {
                        Log.e("SUB", "info.getStore(): " + info.getStore());
                        return info.getStore().equals(Store.PLAY_STORE);
                    }
                }
            }
        }

        return false;
    }

    /**
     * Builds the message followed by the error code's enum name in brackets. error must be
     * non-null, since its message is read for the log first.
     */
    public String getErrorText(PurchasesError error) {
        Log.e(TAG, "getErrorText(" + error.getMessage() + ")");

        return error.getMessage() + " [" + error.getCode().name() + "]";
    }

    /**
     * Ignores a listener that is already registered, so each listener gets each event once.
     */
    public void addEventListener(RevenueCatListener l) {
        if (!listeners.contains(l))
            listeners.add(l);
    }

    public void removeEventListener(RevenueCatListener l) {
        listeners.remove(l);
    }

    private static final String ENTITLEMENT = "premium";

    /**
     * The private on* methods below fan one event out to every registered listener in registration
     * order, on whatever thread the SDK callback ran.
     */
    private void onInitComplete(boolean billingSupported, boolean subscriptionsSupported) {
        Log.d(TAG, "onInitComplete()");

        for (RevenueCatListener l : listeners)
            l.onInitComplete(billingSupported, subscriptionsSupported);
    }

    private void onOfferings(Offerings offerings) {
        for (RevenueCatListener l : listeners)
            l.onOfferings(offerings);
    }

    private void onOfferingsError(PurchasesError error) {
        for (RevenueCatListener l : listeners)
            l.onOfferingsError(error);
    }

    private void onSubscriptions(List<SkuDetails> skus) {
        for (RevenueCatListener l : listeners)
            l.onSubscriptions(skus);
    }

    private void onSubscriptionsError(PurchasesError error) {
        for (RevenueCatListener l : listeners)
            l.onSubscriptionsError(error);
    }

    private void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo) {
        for (RevenueCatListener l : listeners)
            l.onPurchase(purchase, purchaserInfo);
    }

    private void onPurchaseError(PurchasesError error, boolean userCancelled) {
        for (RevenueCatListener l : listeners)
            l.onPurchaseError(error, userCancelled);
    }

    private void onRestore(PurchaserInfo purchaserInfo) {
        for (RevenueCatListener l : listeners)
            l.onRestore(purchaserInfo);
    }

    private void onRestoreError(PurchasesError error) {
        for (RevenueCatListener l : listeners)
            l.onRestoreError(error);
    }

    private void onLogin(PurchaserInfo purchaserInfo) {
        for (RevenueCatListener l : listeners)
            l.onLogin(purchaserInfo);
    }

    /**
     * Callbacks for each asynchronous operation; every operation except updatePurchaserInfo has a
     * success method, and all of them except login have a matching error method.
     */
    public interface RevenueCatListener {
        void onInitComplete(boolean billingSupported, boolean subscriptionsSupported);
        void onOfferings(Offerings offerings);
        void onOfferingsError(PurchasesError error);
        void onSubscriptions(List<SkuDetails> skus);
        void onSubscriptionsError(PurchasesError error);
        void onPurchase(Purchase purchase, PurchaserInfo purchaserInfo);
        void onPurchaseError(PurchasesError error, boolean userCancelled);
        void onRestore(PurchaserInfo purchaserInfo);
        void onRestoreError(PurchasesError error);
        void onLogin(PurchaserInfo purchaserInfo);
    }
}
