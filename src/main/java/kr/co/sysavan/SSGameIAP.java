/*
 * Connects a game engine to the PurchaseManager purchase layer. It sets up one chosen store,
 * queries product prices, runs purchases and restores, and reports each outcome either to a
 * registered Unity handler or, when none is set, to the native callbacks. The static application,
 * activity and queue set through the setters must be in place before initializeSSGameIAP or
 * initIAP runs. Results from store callbacks are handed to mQueueMessage so the engine receives
 * them there, while consuming leftover purchases is posted to the main looper first. Outcomes
 * cross the boundary as enum ordinals, so the integer values are part of the contract.
 */
package kr.co.sysavan;

import android.app.Activity;
import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import kr.co.sysavan.ssgamelib.CommonGLQueueMessage;
import kr.co.sysavan.ssiap.PurchaseManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class SSGameIAP {
    /**
     * Sent to the engine by ordinal, so the order is the wire format: None=0, Purchased=1,
     * Restored=2, Failed=3, FailedByHack=4; reordering the constants changes what the receiving
     * side reads.
     */
    enum SSGameIAPPurchaseType {
        PurchaseTypeNone,
        PurchaseTypePurchased,
        PurchaseTypeRestored,
        PurchaseTypeFailed,
        PurchaseTypeFailedByHack
    };

    /**
     * Received from the engine as an int ordinal: None=0, Consumable=1, NonConsumable=2;
     * purchaseItemInternal maps only 1 and 2 to store item types and rejects anything else.
     */
    enum SSGameIAPItemType {
        SSGameIAPItemTypeNone,
        SSGameIAPItemTypeConsumable,
        SSGameIAPItemTypeNonConsumable
    };

    static Application mApp;
    static Activity mAct;
    static CommonGLQueueMessage mQueueMessage;
    /**
     * A null value means no store was configured; requestProducts, purchaseItemInternal and
     * restoreNonConsumableItems check it before calling PurchaseManager.inst(), and
     * doAfterConsumeAll treats null like a store that needs no consumption.
     */
    static PurchaseManager.PublishingStore mPublishingStore;
    /**
     * Key under which SSGameProperty keeps the extra-data JSON saved after a successful purchase.
     */
    static final String PurchasedValidationPropKey = "_____PurchasedValidationReceipt_____";
    /**
     * Passed as the extra-data object to every purchaseItem call; the same instance is read back
     * after success, so whatever it holds at that moment is what gets persisted.
     */
    static JSONObject mExtraData = new JSONObject();
    /**
     * Bound to the main looper, so anything doAfterConsumeAll posts runs on the UI thread whatever
     * thread the caller is on.
     */
    static Handler mHandler = new Handler(Looper.getMainLooper());

    public static void setApplication(Application app) {
        mApp = app;
    }
    public static void setActivity(Activity act) {
        mAct = act;
    }
    public static void setQueueMessage(CommonGLQueueMessage msg) {
        mQueueMessage = msg;
    }

    private static SSGameIAPUnityHandler mUnityHandler;
    /**
     * When set, every result goes to this handler instead of the native methods; each report
     * reaches exactly one of the two.
     */
    public interface SSGameIAPUnityHandler {
        void onProductInfoResult(String productId, String itemName, String itemPrice, String formattedPrice, String currencyCode, String country);
        void onPurchaseProductResult(String productId, int purchaseType);
        void onRestoreProductResult(String productIdListJSON, int purchaseType);
    }
    public static void setUnityHandler(SSGameIAPUnityHandler handler){
        mUnityHandler = handler;
    }

    /**
     * The factory methods also write store-specific keys straight into the static
     * PurchaseManager.StoreConfig, so creating a Config takes effect on that shared config even
     * before initializeSSGameIAP receives it.
     */
    public static class Config {
        private PurchaseManager.PublishingStore iapLibrary = null;
        private Config(PurchaseManager.PublishingStore lib) {
            iapLibrary = lib;
        }
        public static Config createForGoogle(String googlePubKey) {
            Config ret = new Config(PurchaseManager.PublishingStore.GoogleStoreV3);
            PurchaseManager.StoreConfig.GoogleVendorPublicKey = googlePubKey;
            return ret;
        }
        public static Config createForAmazon() {
            Config ret = new Config(PurchaseManager.PublishingStore.AmazonStore);
            return ret;
        }
        public static Config createForXiaomi(String appId, String appKey) {
            Config ret = new Config(PurchaseManager.PublishingStore.Xiaomi);
            PurchaseManager.StoreConfig.Xiaomi_AppId = appId;
            PurchaseManager.StoreConfig.Xiaomi_AppKey = appKey;
            return ret;
        }
        public static Config createForAlipay() {
            Config ret = new Config(PurchaseManager.PublishingStore.Alipay);
            return ret;
        }
    }

    /**
     * A null config passes a null store, which leaves mPublishingStore null and every purchase
     * path reporting failure; the Google key arrives only through Config.createForGoogle, since a
     * null key is passed here.
     */
    public static void initializeSSGameIAP(Config config) {
        if (config == null) {
            initIAP(null, (PurchaseManager.PublishingStore)null);
        } else {
            initIAP(null, config.iapLibrary);
        }
    }

    @Deprecated
    public static void initIAP(String googlePubKey) {
        initIAP(googlePubKey, PurchaseManager.PublishingStore.GoogleStoreV3);
    }

    @Deprecated
    public static void initIAP(String googlePubKey, PurchaseManager.PublishingStore store) {
        // Both flags are forced off on every initialization, whatever StoreConfig held before.
        PurchaseManager.StoreConfig.ConfirmBeforePurchase = false;
        PurchaseManager.StoreConfig.TryRestoreWhenFirstPurchase = false;

        // An empty or null key leaves a key set earlier by Config.createForGoogle in place rather
        // than clearing it.
        if (!TextUtils.isEmpty(googlePubKey)) {
            PurchaseManager.StoreConfig.GoogleVendorPublicKey = googlePubKey;
        }
        mPublishingStore = store;
        // mApp and mAct are handed over here, so setApplication and setActivity must run first;
        // clearing registered items means purchaseItemInternal registers each item again at
        // purchase time.
        if (mPublishingStore != null) {
            PurchaseManager.initialize(mApp, mPublishingStore);
            PurchaseManager.inst().setCurrentActivity(mAct);
            PurchaseManager.inst().clearRegisteredStoreItems();
        }
    }

    /**
     * productJSON must be a JSON array of id strings, e.g. ["gem_100","gem_500"]; a parse failure
     * is only logged, and the engine gets no callback.
     */
    public static void requestProducts(String productJSON) {
        if (mPublishingStore == null)
            return;

        try {
            JSONArray jsonArray = new JSONArray(productJSON);
            ArrayList<String> productIds = new ArrayList<String>();
            for (int i=0; i < jsonArray.length(); i++) {
                String productId = jsonArray.getString(i);
                productIds.add(productId);
            }
            PurchaseManager.inst().queryStoreItemProductInfo(productIds, new PurchaseManager.OnCompleteQueryStoreItemInfoListener() {
                @Override
                public void OnCompleteQueryStoreItemInfo(final boolean success, final Map<String, PurchaseManager.StoreItemInfoFromStore> storeItemId2Info) {
                    // Nothing is reported unless the query succeeded with a non-null map;
                    // otherwise the engine receives no callback at all, and on success one
                    // callback goes out per returned product.
                    Runnable run = new Runnable() {
                        @Override
                        public void run() {
                            if (success && storeItemId2Info != null) {
                                for (String ps : storeItemId2Info.keySet()) {
                                    PurchaseManager.StoreItemInfoFromStore info = storeItemId2Info.get(ps);
                                    String price = "";
                                    // Micros become a two-decimal number, e.g. "1990000" / 1000000
                                    // = 1.99 becomes "1.99"; Locale.US keeps the dot separator,
                                    // and an unparseable value leaves price empty while itemPrice
                                    // still carries the store's own string.
                                    if (info.itemPriceAmountMicros != null && !TextUtils.isEmpty(info.itemPriceAmountMicros)) {
                                        try {
                                            double priceAmount = Double.parseDouble(info.itemPriceAmountMicros);
                                            priceAmount /= 1000000.0d;
                                            price = String.format(Locale.US, "%.2f", priceAmount);
                                        } catch (NumberFormatException e) {
                                            Log.e("SSGameIAP", "", e);
                                        }
                                    }
                                    String currencyCode = "";
                                    if (!TextUtils.isEmpty(info.itemPriceCurrencyCode))
                                        currencyCode = info.itemPriceCurrencyCode;
                                    // The country comes from the device's default locale, not from
                                    // the store's response.
                                    String country = Locale.getDefault().getCountry();

                                    if (mUnityHandler != null)
                                        mUnityHandler.onProductInfoResult(ps, info.itemName, info.itemPrice, price, currencyCode, country);
                                    else
                                        SSGameIAP_ProductInfoResult(ps, info.itemName, info.itemPrice, price, currencyCode, country);
                                }
                            }
                        }
                    };
                    // The report runs through the engine's queue rather than on the thread that
                    // delivered the store result.
                    mQueueMessage.run(run);
                }
            });
        } catch (Exception e) {
            Log.e("SSGameIAP", "", e);
        }
    }

    /**
     * Returns false when no store is set (after queuing a Failed report) or when itemType is
     * unknown (with no report at all); true means only that a purchase was started.
     */
    public static boolean purchaseItemInternal(final String productId, final String itemName, final String itemPrice, final int itemType) {
        if (mPublishingStore == null) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null)
                        mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    else
                        SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                }
            };
            mQueueMessage.run(run);
            return false;
        }

        // Example: itemType 1 gives COUNTABLE_ITEM, 2 gives SINGLE_PERMANENCY_ITEM, and 0 or any
        // other value gives null, so the method returns early.
        Hashtable<Integer, PurchaseManager.StoreItemType> table = new Hashtable<Integer, PurchaseManager.StoreItemType>();
        table.put(SSGameIAPItemType.SSGameIAPItemTypeConsumable.ordinal(), PurchaseManager.StoreItemType.COUNTABLE_ITEM);
        table.put(SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal(), PurchaseManager.StoreItemType.SINGLE_PERMANENCY_ITEM);

        PurchaseManager.StoreItemType _type = table.get(itemType);
        if (_type == null) {
            return false;
        }

        // The product id fills both of the first two arguments, so items are registered and looked
        // up by that one id.
        PurchaseManager.StoreItem item = new PurchaseManager.StoreItem(productId, productId, itemName, itemPrice, _type);
        PurchaseManager.inst().registerStoreItem(item);

        PurchaseManager.inst().purchaseItem(productId, new PurchaseManager.OnCompleteStoreProcessListener() {
            @Override
            public boolean OnCompleteStoreProcess(final PurchaseManager.ResultType result) {
                if(result == PurchaseManager.ResultType.SUCCESS) {
                    // Saved before the result is queued, so getLatestPurchaseValidationJson
                    // already returns it by the time the engine hears of the purchase.
                    saveLatestPurchaseValidationJson();
                }

                PurchaseManager.inst().closeStoreActivity();
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        // A non-consumable that is already owned counts as purchased, while an
                        // already-owned consumable falls through to Failed; Purchased is reported
                        // only after leftover purchases are consumed.
                        if (result == PurchaseManager.ResultType.SUCCESS || (itemType == SSGameIAPItemType.SSGameIAPItemTypeNonConsumable.ordinal() && result == PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY)) {
                            doAfterConsumeAll(new Runnable() {
                                @Override
                                public void run() {
                                    if (mUnityHandler != null)
                                        mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
                                    else
                                        SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypePurchased.ordinal());
                                }
                            });
                        } else {
                            // A user cancel is reported as None (0), kept separate from Failed (3)
                            // so the engine can tell the two apart.
                            if (result == PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL) {
                                if (mUnityHandler != null)
                                    mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
                                else
                                    SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeNone.ordinal());
                            } else {
                                if (mUnityHandler != null)
                                    mUnityHandler.onPurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                                else
                                    SSGameIAP_PurchaseProductResult(productId, SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                            }
                        }
                    }
                };
                mQueueMessage.run(run);
                return false;
            }
        }, null, mExtraData);
        return true;
    }

    private static void saveLatestPurchaseValidationJson() {
        // Empty extra data never overwrites a previously saved receipt, so the stored value may
        // belong to an earlier purchase.
        if (mExtraData != null && mExtraData.length() > 0) {
            String json = mExtraData.toString();
            if (!TextUtils.isEmpty(json)) {
                SSGameProperty.setString(PurchasedValidationPropKey, json);
            }
        }
    }

    /**
     * Stores an empty string rather than removing the key, which makes
     * getLatestPurchaseValidationJson return "" afterwards.
     */
    public static void clearLatestPurchaseValidationJson() {
        SSGameProperty.setString(PurchasedValidationPropKey, "");
    }

    public static String getLatestPurchaseValidationJson() {
        String ret = SSGameProperty.getString(PurchasedValidationPropKey, "");
        return ret;
    }

    /**
     * Returns the live, unsaved extra data, unlike getLatestPurchaseValidationJson, which reads
     * the persisted copy; empty data yields "".
     */
    public static String getPurchaseValidationJson() {
        String ret = "";
        if (mExtraData != null && mExtraData.length() != 0)
            ret = mExtraData.toString();
        return ret;
    }

    // On Google and Amazon, consumes any leftover purchases on the main thread before running afterRun.
    private static void doAfterConsumeAll(final Runnable afterRun) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only these two stores consume leftovers; for any other store afterRun still
                // runs, but through the posted main-thread task.
                if (mPublishingStore == PurchaseManager.PublishingStore.GoogleStoreV3 || mPublishingStore == PurchaseManager.PublishingStore.AmazonStore) {
                    ArrayList<PurchaseManager.UnconsumedPurchasedItem> unconsumedItems = PurchaseManager.inst().getUnconsumedPurchaseItem();
                    if(unconsumedItems.isEmpty()) {
                        afterRun.run();
                    } else {
                        // afterRun runs once consumption completes, whatever the success flag and
                        // item collections report.
                        PurchaseManager.inst().consumeItems(unconsumedItems, new PurchaseManager.OnCompleteConsumeItemListener() {
                            @Override
                            public boolean OnCompleteConsumeItem(boolean b, Collection<PurchaseManager.UnconsumedPurchasedItem> unconsumedPurchasedItems, Collection<PurchaseManager.UnconsumedPurchasedItem> unconsumedPurchasedItems2) {
                                afterRun.run();
                                return true;
                            }
                        });
                    }
                } else {
                    afterRun.run();
                }
            }
        });

    }

    /**
     * Always returns true; the purchase starts only after leftovers are consumed on the main
     * thread, and purchaseItemInternal's return value is dropped, so an unknown itemType ends with
     * no callback.
     */
    public static boolean purchaseItem(final String productId, final String itemName, final String itemPrice, final int itemType) {
        doAfterConsumeAll(new Runnable() {
            @Override
            public void run() {
                purchaseItemInternal(productId, itemName, itemPrice, itemType);
            }
        });
        return true;
    }

    public static void consumePrevItems(String productId, String itemName, String itemPrice, int itemType) {
    }

    /**
     * Reports restored ids as a JSON array string with Restored, or "[]" with Failed when no store
     * is set or the restore fails.
     */
    public static void restoreNonConsumableItems() {
        if (mPublishingStore == null) {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    if (mUnityHandler != null)
                        mUnityHandler.onRestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                    else
                        SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                }
            };
            mQueueMessage.run(run);
            return;
        }

        PurchaseManager.inst().restoreAllItems(new PurchaseManager.OnCompleteStoreProcessListener() {
            @Override
            public boolean OnCompleteStoreProcess(final PurchaseManager.ResultType result) {
                PurchaseManager.inst().closeStoreActivity();
                // The id array is built on the store callback before queuing, so it reflects the
                // purchased ids at completion; SUCCESS_BUT_NO_PURCHASED_ITEM is handled as a
                // success too.
                final JSONArray arr = new JSONArray();
                if (result == PurchaseManager.ResultType.SUCCESS || result == PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                    for (String id : PurchaseManager.inst().getPurchasedStoreItemIds()) {
                        arr.put(id);
                    }
                }
                Runnable run = new Runnable() {
                    @Override
                    public void run() {
                        if (result == PurchaseManager.ResultType.SUCCESS || result == PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM) {
                            if (mUnityHandler != null)
                                mUnityHandler.onRestoreProductResult(arr.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
                            else
                                SSGameIAP_RestoreProductResult(arr.toString(), SSGameIAPPurchaseType.PurchaseTypeRestored.ordinal());
                        } else {
                            if (mUnityHandler != null)
                                mUnityHandler.onRestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                            else
                                SSGameIAP_RestoreProductResult("[]", SSGameIAPPurchaseType.PurchaseTypeFailed.ordinal());
                        }
                    }
                };
                mQueueMessage.run(run);
                return false;
            }
        });
    }

    /**
     * These native entry points receive the same arguments as SSGameIAPUnityHandler and are called
     * only when no handler is set.
     */
    public static native void SSGameIAP_ProductInfoResult(String productId, String itemName, String itemPrice, String formattedPrice, String currencyCode, String country);
    public static native void SSGameIAP_PurchaseProductResult(String productId, int purchaseType);
    public static native void SSGameIAP_RestoreProductResult(String productIdListJSON, int purchaseType);
}
