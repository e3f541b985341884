/*
 * Hosts Google Play in-app billing for PurchaseManager through the IStoreActivity interface, using
 * a BillingHelper for store calls and a PurchaseDb for local purchase records. onResume starts
 * billing setup once; restoreAll, consume and purchase refuse to run until setup has finished
 * successfully and report ERROR_ETC instead. Those three operations end by handing a ResultType to
 * PurchaseManager.onStoreActivityProcessingComplete, after mirroring purchases into the database
 * and logging events to SSWebLog. queryStoreItemInfo uses its own short-lived helper and reports
 * through a callback instead. If the activity is stopped and later started again, a ten-minute
 * timer reports ERROR_TIMEOUT unless handleFinish cancels it first.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import kr.co.sysavan.ssiap.billing.BillingException;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.billing.SkuDetails;
import kr.co.sysavan.sspatcher.SSLog;
import kr.co.sysavan.sspatcher.SSWebLog;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleStoreV3 extends Activity implements PurchaseManager.IStoreActivity {
    /**
     * Progress bar delegate created in onCreate, to which the three progress bar methods forward.
     * Inside queryStoreItemInfo a local BillingHelper with the same name hides this field.
     */
    ProgressBarHelper helper;

    /**
     * Created in onCreate with the saved bundle, then disposed and set to null in onDestroy.
     * restoreAll, consume, purchase, onActivityResult and onSaveInstanceState all use it.
     */
    kr.co.sysavan.ssiap.billing.BillingHelper billing;
    /**
     * Taken from PurchaseManager's database in onCreate and cast to PurchaseDb, so that database
     * must be a PurchaseDb.
     */
    kr.co.sysavan.ssiap.db.PurchaseDb purchaseStore;

    /**
     * Becomes true in onStop and is carried across recreation through the bundle. onStart arms the
     * timeout only when it is true, so the very first start of a fresh activity never arms it.
     */
    boolean flagOnStop = false;

    /**
     * The state moves from Ready to StartSetup in onResume, and to Done in the setup callback. The
     * ordinal is saved and restored by index, so reordering these constants would change what a
     * restored bundle means.
     */
    enum SetupState {
        Ready, StartSetup, Done
    }

    SetupState setupState = SetupState.Ready;
    /**
     * Has meaning only once setupState is Done. isSetupSucceeded needs both.
     */
    boolean setupSuccess = false;

    /**
     * Logs an "err"/"timeout" event and reports ERROR_TIMEOUT to PurchaseManager. onStart posts it
     * and only handleFinish removes it. removeCallbacks drops every pending posting of this same
     * instance, so repeated onStart postings are all cancelled together.
     */
    Runnable timeoutRunnable =
            new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject jo = new JSONObject();
                        jo.put("event", "err");
                        jo.put("type", "timeout");
                        jo.put("msg1", String.format(Locale.US, "timeout=%d", kIabTimeout));
                        jo.put("time", SSWebLog.getStringTime());
                        SSWebLog.inst().addLog(jo.toString());
                    } catch (JSONException e) {
                        SSLog.e(TAG, "", e);
                    }
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_TIMEOUT, null);
                }
            };

    /**
     * Seconds. onStart multiplies by 1000L, so 600 becomes 600000 ms, which is ten minutes.
     */
    static final int kIabTimeout = 600;

    /**
     * Static handler on the main looper. The early-failure paths post their results through it, so
     * PurchaseManager hears about them on the main thread after the calling method has returned.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Guards handleFinish, which both onPause (when finishing) and onDestroy call, so
     * PurchaseManager is told of destruction only once.
     */
    private boolean finished = false;

    private static final String TAG = "GoogleStoreV3";

    /**
     * Clears the whole store first, then writes back as PURCHASED only purchases whose state is 0.
     * It returns the count of all purchases, including those it skipped. For example, three
     * purchases with one in state 1 write two rows and return 3.
     */
    private int updatePurchases(kr.co.sysavan.ssiap.billing.Inventory ventory) {
        purchaseStore.clear();
        List<Purchase> purchases = ventory.getAllPurchases();
        for (Purchase p : purchases) {
            SSLog.d(TAG, "  - " + p.getSku() + " " + p.getPackageName() + " " + p.getPurchaseState());
            if (p.getPurchaseState() == 0) {
                purchaseStore.updatePurchase(p.getOrderId(), p.getSku(), kr.co.sysavan.ssiap.billing.PurchaseStatus.State.PURCHASED, p.getPurchaseTime(), p.getDeveloperPayload(), p.getOriginalJson(), p.getSignature());
            }
        }
        return purchases.size();
    }

    /**
     * Used by restoreAll. It turns the inventory query outcome into a ResultType for
     * PurchaseManager.
     */
    kr.co.sysavan.ssiap.billing.BillingHelper.QueryInventoryFinishedListener queryListener = new kr.co.sysavan.ssiap.billing.BillingHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(kr.co.sysavan.ssiap.billing.BillingResult result, kr.co.sysavan.ssiap.billing.Inventory inventory) {
            SSLog.d(TAG, "Query inventory finished.");

            // Stays ERROR_ETC when the query fails. That value later blocks the purchased-list
            // reload.
            PurchaseManager.ResultType ret = PurchaseManager.ResultType.ERROR_ETC;

            // Is it a failure?
            if (result.isFailure()) {
                SSLog.e(TAG, "Failed to query inventory: " + result);
                try {
                    JSONObject jo = new JSONObject();
                    jo.put("event", "err");
                    jo.put("type", "failed_to_query_inventory");
                    jo.put("msg1", result.getMessage());
                    jo.put("msg2", result.getResponse());
                    jo.put("time", SSWebLog.getStringTime());
                    SSWebLog.inst().addLog(jo.toString());
                } catch (JSONException e) {
                    SSLog.e(TAG, "", e);
                }
            } else {
                SSLog.d(TAG, "Query inventory was successful.");

                // The database is rebuilt from the inventory. A count of zero gives
                // SUCCESS_BUT_NO_PURCHASED_ITEM instead of SUCCESS.
                int cnt = updatePurchases(inventory);

                if (cnt == 0) {
                    ret = PurchaseManager.ResultType.SUCCESS_BUT_NO_PURCHASED_ITEM;
                } else {
                    ret = PurchaseManager.ResultType.SUCCESS;
                }
            }

            // Runs on failure too, so whatever the database holds is sent either way.
            StoreImpl_Main.sendPurchases(getApplicationContext());

            // The purchased item list is reloaded only after a successful query.
            if (ret != PurchaseManager.ResultType.ERROR_ETC) {
                PurchaseManager.inst().loadPurchasedItemList();
            }

            PurchaseManager.inst().onStoreActivityProcessingComplete(ret, null);
        }
    };

    // Callback for when a purchase is finished
    kr.co.sysavan.ssiap.billing.BillingHelper.PurchaseFinishedListener purchaseListener = new kr.co.sysavan.ssiap.billing.BillingHelper.PurchaseFinishedListener() {
        @Override
        public void onPurchaseFinished(kr.co.sysavan.ssiap.billing.BillingResult result, Purchase purchase) {
            // Defaults to ERROR_ETC and is overwritten by each handled branch below.
            PurchaseManager.ResultType ret = PurchaseManager.ResultType.ERROR_ETC;
            SSLog.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                SSLog.e(TAG, "Error purchasing: " + result);
                // Handle failed purchase here.
                switch (result.getResponse()) {
                    // 사용자 취소
                    case -1005:
                    // Response -1005 and response 1 both map to ERROR_PURCHASE_CANCEL and log an
                    // "lb_btn" event with the processing item's uid.
                    case 1:
                        ret = PurchaseManager.ResultType.ERROR_PURCHASE_CANCEL;
                        try {
                            JSONObject jo = new JSONObject();
                                jo.put("event", "lb_btn");
                                jo.put("uid", PurchaseManager.inst().getProcessingStoreItem().item_uid);
                                jo.put("time", SSWebLog.getStringTime());
                            SSWebLog.inst().addLog(jo.toString());
                        } catch (JSONException e) {
                            SSLog.e(TAG, "", e);
                        }
                        break;
                    // 이미 결제된 아이템
                    case 7:
                        // For an already-owned item, this synchronously queries the inventory for
                        // just the processing SKU and records it as PURCHASED if its state is 0. A
                        // BillingException is only printed, and the result stays
                        // ERROR_PURCHASED_ALREADY either way.
                        ret = PurchaseManager.ResultType.ERROR_PURCHASED_ALREADY;
                        try {
                            ArrayList<String> skus = new ArrayList<String>();

                            String purchaseSku = PurchaseManager.inst().getProcessingStoreItem().store_item_id;
                            skus.add(purchaseSku);      // only one

                            kr.co.sysavan.ssiap.billing.Inventory inventory = billing.queryInventory(true, skus);
                            Purchase owned = inventory.getPurchase(purchaseSku);

                            if (owned != null) {
                                if (owned.getPurchaseState() == 0) {
                                    // update purchase status (PURCHASED)
                                    purchaseStore.updatePurchase(owned.getOrderId(), owned.getSku(), kr.co.sysavan.ssiap.billing.PurchaseStatus.State.PURCHASED, owned.getPurchaseTime(), owned.getDeveloperPayload(), owned.getOriginalJson(), owned.getSignature());
                                }
                            }
                        } catch (BillingException e) {
                            e.printStackTrace();
                        }
                        break;
                    // Any other failure response reports ERROR_ETC and skips the purchased-list
                    // reload below.
                    default:
                        ret = PurchaseManager.ResultType.ERROR_ETC;
                        break;
                }
            } else {
                // A successful purchase is recorded as PURCHASED right away, before any consume
                // step.
                ret = PurchaseManager.ResultType.SUCCESS;
                purchaseStore.updatePurchase(purchase.getOrderId(), purchase.getSku(), kr.co.sysavan.ssiap.billing.PurchaseStatus.State.PURCHASED, purchase.getPurchaseTime(), purchase.getDeveloperPayload(), purchase.getOriginalJson(), purchase.getSignature());

                // PurchaseManager's output object is filled in place when it exists. Any exception
                // is logged, and the keys after the failing put are left unset.
                JSONObject store_data = PurchaseManager.inst().getProcessingExtraOutputData();
                if (store_data != null) {
                    try {
                        store_data.put("protocol", "googleplay_v3");
                        store_data.put("store_item_id",purchase.getSku());
                        store_data.put("tid",purchase.getOrderId());
                        store_data.put("pkg_name", purchase.getPackageName());
                        store_data.put("item_type", purchase.getItemType());
                        store_data.put("token", purchase.getToken());
                        store_data.put("original_json", purchase.getOriginalJson());
                        store_data.put("signature", purchase.getSignature());
                        store_data.put("purchase_time", purchase.getPurchaseTime());
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }

                // The order id is stored on the processing item as its transaction id, and an
                // "rb_btn" event links uid, order id and SKU.
                PurchaseManager.ProcessingStoreItem pr = PurchaseManager.inst().getProcessingStoreItem();
                pr.transaction_id = purchase.getOrderId();
                try {
                    JSONObject jo = new JSONObject();
                        jo.put("event", "rb_btn");
                        jo.put("uid", pr.item_uid);
                        jo.put("tid", purchase.getOrderId());
                        jo.put("sid", pr.store_item_id);
                        jo.put("time", SSWebLog.getStringTime());
                    SSWebLog.inst().addLog(jo.toString());
                } catch (JSONException e) {
                    SSLog.e(TAG, "", e);
                }
            }

            // Same ending as the inventory query listener: send purchases, reload the list unless
            // ERROR_ETC, then report.
            StoreImpl_Main.sendPurchases(getApplicationContext());
            if (ret != PurchaseManager.ResultType.ERROR_ETC) {
                PurchaseManager.inst().loadPurchasedItemList();
            }
            PurchaseManager.inst().onStoreActivityProcessingComplete(ret, null);
        }
    };

    /**
     * Idempotent through the finished flag. It cancels the pending timeout before telling
     * PurchaseManager that the activity is going away.
     */
    private void handleFinish() {
        if (!finished) {
            finished = true;

            mainHandler.removeCallbacks(timeoutRunnable);

            PurchaseManager.inst().onStoreActivityDestory();
        }
    }

    /**
     * True only after the setup callback has run and reported success. Both Ready and StartSetup
     * count as not set up.
     */
    private boolean isSetupSucceeded() {
        return (setupState == SetupState.Done && setupSuccess);
    }

    @Override
    public void restoreAll() {
        // The ERROR_ETC result is posted rather than reported directly, so completion never
        // happens inside this call.
        if (!isSetupSucceeded()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                }
            });
            return;
        }

        // The inventory query passes false and no SKU list, unlike consume, which passes true and
        // a list. Its result goes to queryListener.
        billing.queryInventoryAsync(false, null, queryListener);
    }

    @Override
    public void queryStoreItemInfo(final Context context, final Collection<String> skus, final PurchaseManager.OnCompleteQueryStoreItemInfoListener callback) {
        // Uses a separate helper built from the application context with no saved bundle. This
        // method therefore does not depend on this activity's setup state, and finishRunnable
        // disposes the helper afterwards.
        final kr.co.sysavan.ssiap.billing.BillingHelper helper = new kr.co.sysavan.ssiap.billing.BillingHelper(context.getApplicationContext(), PurchaseManager.StoreConfig.GoogleVendorPublicKey, null);
        helper.enableDebugLogging(SSLog.debugEnabled);

        final Runnable finishRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    // An IllegalArgumentException from dispose is only printed, so cleanup never
                    // throws into the callback.
                    helper.dispose();
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }
        };

        helper.startSetup(new kr.co.sysavan.ssiap.billing.BillingHelper.SetupFinishedListener() {
            @Override
            public void onSetupFinished(kr.co.sysavan.ssiap.billing.BillingResult result) {
                SSLog.d(TAG, "Setup finished. " + result.isSuccess());
                if (result.isSuccess()) {
                    // Copies the SKUs into a list. The same list drives both the query and the
                    // lookup loop below.
                    final ArrayList<String> list = new ArrayList<String>(skus);
                    helper.queryInventoryAsync(true, list, new kr.co.sysavan.ssiap.billing.BillingHelper.QueryInventoryFinishedListener() {
                        @Override
                        public void onQueryInventoryFinished(
                                kr.co.sysavan.ssiap.billing.BillingResult result, kr.co.sysavan.ssiap.billing.Inventory inventory) {
                            SSLog.e(TAG, "onQueryInventoryFinished: " + result.toString());
                            // The map stays null when the query fails. SKUs with no details are
                            // left out, so the map may hold fewer entries than were asked for.
                            HashMap<String, PurchaseManager.StoreItemInfoFromStore> map = null;
                            if (result.isSuccess()) {
                                map = new HashMap<String, PurchaseManager.StoreItemInfoFromStore>();
                                for (String sku : list) {
                                    SkuDetails d = inventory.getSkuDetails(sku);
                                    if (d != null) {
                                        SSLog.i(TAG, sku + " : " + d.getPrice() + " " + d.getTitle());
                                        PurchaseManager.StoreItemInfoFromStore info =
                                                new PurchaseManager.StoreItemInfoFromStore(
                                                        d.getTitle(),
                                                        d.getPrice(),
                                                        String.valueOf(d.getPriceAmountMicros()),
                                                        d.getCurrencyCode());
                                        map.put(sku, info);
                                    } else {
                                        SSLog.e(TAG, sku + " : no info");
                                    }
                                }
                            }
                            if (callback != null) {
                                callback.OnCompleteQueryStoreItemInfo(result.isSuccess(), map);
                            }
                            // The temporary helper is disposed after the callback has received the
                            // result.
                            finishRunnable.run();
                        }
                    });
                } else {
                    // With a callback present, a setup failure reports false and a null map, then
                    // disposes the helper.
                    if (callback != null) {
                        callback.OnCompleteQueryStoreItemInfo(false, null);
                        finishRunnable.run();
                    }
                }
            }
        });
    }

    @Override
    public void consume(final Collection<PurchaseManager.UnconsumedPurchasedItem> trlist) {
        // Fails with a posted ERROR_ETC when billing setup has not succeeded.
        if (!isSetupSucceeded()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                }
            });
            return;
        }

        // Collects the SKU of each unconsumed item. Duplicates stay in the list.
        ArrayList<String> list = new ArrayList<String>();
        for (PurchaseManager.UnconsumedPurchasedItem s : trlist) {
            list.add(s.store_item_id);
        }

        // With no items, this clears the completed-consume list and posts SUCCESS without
        // contacting the store.
        if (list.isEmpty()) {
            SSLog.d(TAG, "consume -> checkList is empty skip");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.inst().mCompletedConsumedItems.clear();
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);
                }
            });
            return;
        }

        SSLog.d(TAG, "consume -> queryInventoryAsync start");
        // Queries with the SKU list, then hands consumeAsync every purchase in the returned
        // inventory. It does not filter by the order ids in trlist.
        billing.queryInventoryAsync(
                true,
                list,
                new kr.co.sysavan.ssiap.billing.BillingHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(
                            kr.co.sysavan.ssiap.billing.BillingResult result, kr.co.sysavan.ssiap.billing.Inventory inventory) {
                        SSLog.d(TAG, "QueryInventory for consume finished.  result: " + result);
                        if (result.isSuccess()) {
                            billing.consumeAsync(
                                    inventory.getAllPurchases(),
                                    new kr.co.sysavan.ssiap.billing.BillingHelper.ConsumeMultiFinishedListener() {
                                        @Override
                                        public void onConsumeMultiFinished(
                                                List<kr.co.sysavan.ssiap.billing.Purchase> infoList,
                                                List<kr.co.sysavan.ssiap.billing.BillingResult> resultList) {
                                            // update db, server
                                            HashSet<String> consumed = new HashSet<String>();
                                            // infoList and resultList are read by the same index,
                                            // so each result belongs to the purchase at that
                                            // position.
                                            for (int i = 0; i < infoList.size(); i++) {
                                                Purchase info = infoList.get(i);
                                                kr.co.sysavan.ssiap.billing.BillingResult r = resultList.get(i);
                                                SSLog.d(
                                                        TAG,
                                                        "Consume Result: orderid: "
                                                                + info.getOrderId()
                                                                + " name:"
                                                                + info.getPackageName()
                                                                + " result:"
                                                                + r);
                                                if (r.isSuccess()) {
                                                    // Successful consumes are keyed by order id, which
                                                    // is later matched against each item's
                                                    // transaction_id, and marked consumed in the
                                                    // database.
                                                    consumed.add(info.getOrderId());
                                                    purchaseStore.setConsumed(info.getOrderId(), info.getSku());
                                                }
                                            }

                                            // Rebuilt from scratch with only the matched items.
                                            // For example, if trlist holds transactions A and B
                                            // and only A was consumed, the list ends up holding
                                            // just A.
                                            PurchaseManager.inst().mCompletedConsumedItems.clear();
                                            for (PurchaseManager.UnconsumedPurchasedItem tr : trlist) {
                                                if (consumed.contains(tr.transaction_id)) {
                                                    PurchaseManager.inst().mCompletedConsumedItems.add(tr);
                                                    try {
                                                        PurchaseManager.StoreItem request =
                                                                PurchaseManager.inst()
                                                                        .getStoreItem(tr.store_item_id);
                                                        JSONObject jo = new JSONObject();
                                                            jo.put("event", "cb_btn");
                                                            jo.put("tid", tr.transaction_id);
                                                            jo.put("sid", tr.store_item_id);
                                                        // The uid is added only when PurchaseManager knows
                                                        // the store item. The event is logged without it
                                                        // otherwise.
                                                        if (request != null) {
                                                            jo.put("uid", request.item_uid);
                                                        }
                                                            jo.put("time", SSWebLog.getStringTime());
                                                        SSWebLog.inst().addLog(jo.toString());
                                                    } catch (JSONException e) {
                                                        SSLog.e(TAG, "", e);
                                                    }
                                                }
                                            }

                                            // Reports SUCCESS even when some or all consumes
                                            // failed. Callers tell which succeeded from
                                            // mCompletedConsumedItems.
                                            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.SUCCESS, null);
                                        }
                                    });
                        } else {
                            // A failed inventory query reports ERROR_ETC and consumes nothing.
                            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                        }
                    }
                });
    }

    @Override
    public void purchase(final PurchaseManager.ProcessingStoreItem pr, final JSONObject etcData) {
        // Fails with a posted ERROR_ETC when billing setup has not succeeded.
        if (!isSetupSucceeded()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
                }
            });
            return;
        }

        // Exceptions while building the payload are swallowed, so the payload may be partial. With
        // org.json, a null etcData leaves the "etcdata" key out.
        JSONObject payload = new JSONObject();
        try {
            payload.put("uid",pr.item_uid);
            payload.put("store", "googlemarketv3");
            payload.put("etcdata",etcData);
        } catch (Exception ee) {
        }

        // The payload string is kept on the processing item and is also passed as the developer
        // payload of the purchase flow.
        pr.developer_payload = payload.toString();

        // Starts the purchase UI with RC_REQUEST. The outcome comes back through onActivityResult,
        // which passes it to billing, and then purchaseListener.
        billing.launchPurchaseFlow(this, pr.store_item_id, RC_REQUEST, purchaseListener, pr.developer_payload);
    }

    @Override
    public void close() {
        // finish leads to onPause with isFinishing true, which runs handleFinish.
        finish();
    }

    @Override
    public Activity getOwnActivity() {
        return this;
    }

    @Override
    public void hideProgressBar() {
        helper.handleHideProgressBar();
    }

    @Override
    public void showProgressBar(String message) {
        helper.handleShowProgressBar(this, message);
    }

    @Override
    public boolean isShownProgressBar() {
        return helper.handleIsShownProgressBar();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that billing does not handle still end the current processing with ERROR_ETC, so
        // a request code unrelated to billing also completes the operation.
        SSLog.d(TAG,
                "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!billing.handleActivityResult(requestCode, resultCode, data)) {
            // not handled, so handle it ourselves (here's where you'd
            // perform any handling of activity results not related to in-app
            // billing...
            super.onActivityResult(requestCode, resultCode, data);

            PurchaseManager.inst().onStoreActivityProcessingComplete(PurchaseManager.ResultType.ERROR_ETC, null);
        } else {
            SSLog.d(TAG, "onActivityResult handled by IABUtil.");
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        SSLog.i(TAG, "onConfigurationChanged " + newConfig.toString());
    }

    @Override
    protected void onCreate(Bundle bundle) {
        SSLog.i(TAG, "onCreate " + bundle);

        Window w = getWindow();
        if (w != null) {
            // Requested before super.onCreate, since Android requires window features to be
            // requested before any content is added.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            w.setBackgroundDrawable(null);
        }
        super.onCreate(bundle);

        // Registers this activity with PurchaseManager before billing exists. Calls that arrive
        // before setup finishes are refused by the setup checks.
        PurchaseManager.inst().setCurrentIStoreActivity(this);

        // The bundle is passed so the helper can pick up what billing.saveInstanceState stored.
        billing = new kr.co.sysavan.ssiap.billing.BillingHelper(this, PurchaseManager.StoreConfig.GoogleVendorPublicKey, bundle);
        billing.setPurchaseListener(purchaseListener);

        billing.enableDebugLogging(SSLog.debugEnabled);
        purchaseStore = (kr.co.sysavan.ssiap.db.PurchaseDb) PurchaseManager.inst().getDatabase();

        // Reset for a fresh start, then replaced from the bundle below when the activity is
        // recreated.
        flagOnStop = false;

        helper = new ProgressBarHelper();
        helper.handleOnCreate(this, bundle);

        // Restoring StartSetup or Done keeps onResume from starting setup again. The keys must
        // match those written in onSaveInstanceState.
        if (bundle != null) {
            flagOnStop = bundle.getBoolean("mFlagOnStop", false);
            setupState =
                    SetupState.values()[bundle.getInt("mSetupState", SetupState.Ready.ordinal())];
            setupSuccess = bundle.getBoolean("mSetupSuccess", false);
        }
    }

    @Override
    protected void onDestroy() {
        // Disposes and clears billing, then calls handleFinish in case onPause never saw
        // isFinishing.
        super.onDestroy();
        SSLog.i(TAG, "onDestory");

        if (billing != null) {
            billing.dispose();
        }
        billing = null;

        handleFinish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SSLog.i(TAG, "onPause " + isFinishing());
        // Cleanup runs as soon as the activity is known to be finishing, ahead of onDestroy.
        if (isFinishing()) {
            handleFinish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Setup starts only from Ready. Later resumes, or a restored StartSetup or Done, skip it.
        if (setupState == SetupState.Ready) {
            setupState = SetupState.StartSetup;

            billing.startSetup(
                    new kr.co.sysavan.ssiap.billing.BillingHelper.SetupFinishedListener() {
                        @Override
                        public void onSetupFinished(kr.co.sysavan.ssiap.billing.BillingResult result) {
                            SSLog.d(TAG, "Setup finished.");

                            // setupState becomes Done before PurchaseManager is notified, while
                            // setupSuccess is assigned only after that call returns. Anything
                            // checking isSetupSucceeded during the notification sees the previous
                            // setupSuccess value.
                            setupState = SetupState.Done;

                            PurchaseManager.inst().onStoreActivityInitializeComplete();

                            setupSuccess = result.isSuccess();

                            // On failure, the error response and message are logged. Later
                            // restoreAll, consume and purchase calls will report ERROR_ETC.
                            if (!setupSuccess) {
                                SSLog.e(TAG, "Problem setting up in-app billing: " + result);
                                try {
                                    JSONObject jo = new JSONObject();
                                        jo.put("event", "err");
                                        jo.put("type", "failed_setting up");
                                        jo.put("msg1", result.getMessage());
                                        jo.put("msg2", result.getResponse());
                                        jo.put("time", SSWebLog.getStringTime());
                                    SSWebLog.inst().addLog(jo.toString());
                                } catch (JSONException e) {
                                    SSLog.e(TAG, "", e);
                                }
                            }
                        }
                    });
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        SSLog.i(TAG, "onSaveInstanceState");

        helper.handleOnSaveInstanceState(outState);

        // These keys and types must match what onCreate reads back. setupState is stored as its
        // ordinal.
        outState.putBoolean("mFlagOnStop", flagOnStop);
        outState.putInt("mSetupState", setupState.ordinal());
        outState.putBoolean("mSetupSuccess", setupSuccess);

        // Lets the BillingHelper save its own state for the constructor call in onCreate.
        billing.saveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The timeout is armed only when starting after an earlier stop. handleFinish removes it
        // again.
        if (flagOnStop) {
            SSLog.i(TAG, "onStart");
            mainHandler.postDelayed(timeoutRunnable, 1000L * kIabTimeout);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Marks that the activity has been stopped, so the next onStart arms the timeout.
        flagOnStop = true;
    }

    /**
     * Request code for the purchase flow, which billing.handleActivityResult receives in
     * onActivityResult.
     */
    private static final int RC_REQUEST = 10001;
}
