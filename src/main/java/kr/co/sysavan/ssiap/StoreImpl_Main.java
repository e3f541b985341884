/*
 * Supplies the default store setup: it picks the store activity class, preferring a unified store
 * class when one exists and otherwise using GoogleStoreV3, and it creates the purchase database.
 * At application start it reads the saved purchase history and passes it to PurchaseManager as a
 * receipt array.
 */
package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreImpl_Main extends Activity implements IStoreImpl {
    @Override
    public Class<?> getStoreActivityClass(Context ctx) {
        // A non-null result takes priority, and only null falls back to GoogleStoreV3.
        Class<?> clz = StoreImplUtil.getUnifiedStoreClass(ctx);
        if (clz != null) {
            return clz;
        }
        return GoogleStoreV3.class;
    }

    @Override
    public PurchaseManager.PublishingStore getPublishingStore() {
        return PurchaseManager.PublishingStore.GoogleStoreV3;
    }

    @Override
    public kr.co.sysavan.ssiap.db.DBBase createDB(Context context) {
        // The application context keeps the database from being tied to the lifetime of the
        // context passed in.
        return new kr.co.sysavan.ssiap.db.PurchaseDb(context.getApplicationContext());
    }

    @Override
    public void onInitializeFromApplciationStart(Context context) {
        sendPurchases(context);
    }

    static void sendPurchases(Context context) {
        kr.co.sysavan.ssiap.db.PurchaseDb purchaseStore =
                new kr.co.sysavan.ssiap.db.PurchaseDb(context.getApplicationContext());
        List<PurchaseManager.PurchasedHistoryItem> list = purchaseStore.getPurchasedHistoryList();
        JSONArray ar = new JSONArray();
        for (PurchaseManager.PurchasedHistoryItem v : list) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("INAPP_DATA_SIGNATURE", v.signature_data);
                jo.put("INAPP_PURCHASE_DATA", v.market_payload_data);
                ar.put(jo);
            } catch (Exception e) {
                Log.e("PurchaseManager", "", e);
            }
        }

        // The array is passed in one call, even when the history is empty.
        PurchaseManager.inst().setAppReceiptForPinkfongID("googleplay_iab_v3", ar);
    }
}
