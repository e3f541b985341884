/*
 * Stand-in for the helper that wraps Google Play's in-app billing service, which can't be had here.
 * It answers as Play does for an unpaid user: setup succeeds, the inventory holds no purchases and
 * no product details, and a purchase fails (billing unavailable: nothing can be charged here).
 * Only a test's own call to addProduct/addOwnedPurchase gives it products or owned purchases,
 * and only a test's own setPaid(true) lets a purchase of a product on sale that is not owned
 * complete: a new purchase (order id and token made here, state 0, the time of the purchase and
 * the payload handed in) that stays owned until consumed. No start, setting or main code sets it.
 * Callbacks come on the main looper.
 */
package kr.co.sysavan.ssiap.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHelper {
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    public interface SetupFinishedListener {
        void onSetupFinished(BillingResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(BillingResult result, Inventory inventory);
    }

    public interface PurchaseFinishedListener {
        void onPurchaseFinished(BillingResult result, Purchase purchase);
    }

    public interface ConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<BillingResult> results);
    }

    /** What the Play Console and the user's Play account hold: empty unless a test fills it. */
    private static final Inventory sPlay = new Inventory();

    public static void addProduct(SkuDetails details) {
        sPlay.addSkuDetails(details);
    }

    public static void addOwnedPurchase(Purchase purchase) {
        sPlay.addPurchase(purchase);
    }

    private static boolean sPaid = false;

    public static void setPaid(boolean paid) {
        sPaid = paid;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    private boolean mDebugLog = false;
    private int mRequestCode = -1;
    private PurchaseFinishedListener mPurchaseListener;

    private final String mPackageName;

    public BillingHelper(Context context, String base64PublicKey, Bundle savedState) {
        mPackageName = context.getPackageName();
        if (savedState != null) {
            mRequestCode = savedState.getInt("billingRequestCode", -1);
        }
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void setPurchaseListener(PurchaseFinishedListener listener) {
        mPurchaseListener = listener;
    }

    public void saveInstanceState(Bundle outState) {
        outState.putInt("billingRequestCode", mRequestCode);
    }

    public void startSetup(final SetupFinishedListener listener) {
        mSetupDone = true;
        post(new Runnable() {
            public void run() {
                listener.onSetupFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        });
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws BillingException {
        if (!mSetupDone || mDisposed) {
            throw new BillingException("Billing is not set up");
        }
        Inventory inv = new Inventory();
        for (Purchase p : sPlay.getAllPurchases()) {
            inv.addPurchase(p);
        }
        if (querySkuDetails && moreSkus != null) {
            for (String sku : moreSkus) {
                if (sPlay.getSkuDetails(sku) != null) {
                    inv.addSkuDetails(sPlay.getSkuDetails(sku));
                }
            }
        }
        return inv;
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                try {
                    listener.onQueryInventoryFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), queryInventory(querySkuDetails, moreSkus));
                } catch (BillingException e) {
                    listener.onQueryInventoryFinished(new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, e.getMessage()), null);
                }
            }
        });
    }

    public void consumeAsync(final List<Purchase> purchases, final ConsumeMultiFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                List<BillingResult> results = new ArrayList<BillingResult>();
                for (Purchase p : purchases) {
                    if (sPlay.erasePurchase(p.getSku())) {
                        results.add(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + p.getSku()));
                    } else {
                        results.add(new BillingResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Item not owned: " + p.getSku()));
                    }
                }
                listener.onConsumeMultiFinished(purchases, results);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, final String sku, int requestCode, PurchaseFinishedListener listener, final String extraData) {
        mRequestCode = requestCode;
        mPurchaseListener = listener;
        if (mDebugLog) {
            Log.d("BillingHelper", "launchPurchaseFlow " + sku + " payload " + extraData);
        }
        post(new Runnable() {
            public void run() {
                if (sPaid && sPlay.getSkuDetails(sku) != null && sPlay.getPurchase(sku) == null) {
                    Purchase bought = buy(sku, extraData);
                    mPurchaseListener.onPurchaseFinished(new BillingResult(BILLING_RESPONSE_RESULT_OK, "Success"), bought);
                    return;
                }
                BillingResult result = sPlay.getPurchase(sku) != null
                        ? new BillingResult(BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED, "Item already owned: " + sku)
                        : new BillingResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing unavailable: nothing can be charged here");
                mPurchaseListener.onPurchaseFinished(result, null);
            }
        });
    }

    private Purchase buy(String sku, String payload) {
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "GPA." + UUID.randomUUID());
            o.put("packageName", mPackageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("purchaseState", 0);
            o.put("developerPayload", payload);
            o.put("purchaseToken", UUID.randomUUID().toString());
            Purchase p = new Purchase("inapp", o.toString(), "");
            sPlay.addPurchase(p);
            return p;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** No Play purchase screen is ever started here, so no activity result is ours. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
        mDisposed = true;
        mSetupDone = false;
    }

    private void post(final Runnable r) {
        mHandler.post(new Runnable() {
            public void run() {
                if (!mDisposed) {
                    r.run();
                }
            }
        });
    }
}
