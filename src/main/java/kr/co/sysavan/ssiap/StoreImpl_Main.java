package kr.co.sysavan.ssiap;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StoreImpl_Main extends Activity implements StoreImpl {
    @Override
    public Class<?> getStoreClass(Context ctx) {
        Class<?> clz = StoreClassResolver.resolve(ctx);
        if (clz != null) {
            return clz;
        }
        return GoogleStoreV3.class;
    }

    @Override
    public IapManager.StoreType getStoreType() {
        return IapManager.StoreType.GoogleStoreV3;
    }

    @Override
    public kr.co.sysavan.ssiap.db.PurchaseStore createStore(Context context) {
        return new kr.co.sysavan.ssiap.db.PurchaseDb(context.getApplicationContext());
    }

    @Override
    public void reportPurchases(Context context) {
        sendPurchases(context);
    }

    static void sendPurchases(Context context) {
        kr.co.sysavan.ssiap.db.PurchaseDb purchaseStore =
                new kr.co.sysavan.ssiap.db.PurchaseDb(context.getApplicationContext());
        List<IapManager.PurchaseRecord> list = purchaseStore.getPurchases();
        JSONArray ar = new JSONArray();
        for (IapManager.PurchaseRecord v : list) {
            JSONObject jo = new JSONObject();
            try {
                jo.put("INAPP_DATA_SIGNATURE", v.signature);
                jo.put("INAPP_PURCHASE_DATA", v.purchaseData);
                ar.put(jo);
            } catch (Exception e) {
                Log.e("PurchaseManager", "", e);
            }
        }

        IapManager.getInstance().setPurchaseData("googleplay_iab_v3", ar);
    }
}
