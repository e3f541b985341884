/*
 * Stores purchase records as one JSON array string in SharedPreferences, rereading and rewriting
 * the whole array on every change. updatePurchase inserts or replaces a record by orderId and
 * setConsumed flags it. The read methods filter that array into the PurchaseManager item types the
 * DBBase methods return, where unconsumed means state PURCHASED with consumed false.
 */
package kr.co.sysavan.ssiap.db;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.billing.PurchaseStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Google Play purchases, kept as a JSON list under PurchaseManager's SSIAP_PREFDB_NAME / DB_FIELD_PURCHASED_LIST ("ssiap" / "purchasedList") SharedPreferences. */
public class PurchaseDb extends DBBase {
	private final SharedPreferences mPref;

	public PurchaseDb(Context context) {
		mPref = context.getSharedPreferences("ssiap", Context.MODE_PRIVATE);
	}

	/**
	 * A missing entry and text that is not a JSON array both read as an empty list, and the next
	 * save then overwrites the stored text.
	 */
	private JSONArray load() {
		try {
			return new JSONArray(mPref.getString("purchasedList", "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	private void save(JSONArray list) {
		// commit writes to disk before returning, unlike apply.
		mPref.edit().putString("purchasedList", list.toString()).commit();
	}

	public void clear() {
		save(new JSONArray());
	}

	/**
	 * Drops any earlier record with this orderId and appends the new one at the end, so consumed
	 * resets to false even for an order already consumed; example: [A, B] updated with A gives [B,
	 * A']. orderId must not be null.
	 */
	public void updatePurchase(String orderId, String sku, PurchaseStatus.State state, long purchaseTime, String developerPayload, String originalJson, String signature) {
		JSONArray list = load();
		JSONArray updated = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			if (!orderId.equals(list.optJSONObject(i).optString("orderId"))) {
				updated.put(list.optJSONObject(i));
			}
		}
		try {
			JSONObject o = new JSONObject();
			o.put("orderId", orderId);
			o.put("sku", sku);
			o.put("state", state.name());
			o.put("purchaseTime", purchaseTime);
			o.put("developerPayload", developerPayload);
			o.put("originalJson", originalJson);
			o.put("signature", signature);
			o.put("consumed", false);
			updated.put(o);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		save(updated);
	}

	/**
	 * Marks every record matching both orderId and sku; with no match the list is saved unchanged.
	 */
	public void setConsumed(String orderId, String sku) {
		JSONArray list = load();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			if (orderId.equals(o.optString("orderId")) && sku.equals(o.optString("sku"))) {
				try {
					o.put("consumed", true);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		save(list);
	}

	/**
	 * Records in any state other than PURCHASED never count, whether consumed or not.
	 */
	private List<JSONObject> unconsumed() {
		JSONArray list = load();
		List<JSONObject> ret = new ArrayList<JSONObject>();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			if (PurchaseStatus.State.PURCHASED.name().equals(o.optString("state")) && !o.optBoolean("consumed")) {
				ret.add(o);
			}
		}
		return ret;
	}

	private static PurchaseManager.PurchasedHistoryItem toItem(JSONObject o) {
		return new PurchaseManager.PurchasedHistoryItem(o.optString("orderId"), o.optString("sku"), o.optString("developerPayload"), o.optString("originalJson"), o.optString("signature"));
	}

	@Override
	public ArrayList<PurchaseManager.UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
		ArrayList<PurchaseManager.UnconsumedPurchasedItem> ret = new ArrayList<PurchaseManager.UnconsumedPurchasedItem>();
		for (JSONObject o : unconsumed()) {
			ret.add(new PurchaseManager.UnconsumedPurchasedItem(toItem(o)));
		}
		return ret;
	}

	@Override
	public void close() {
		// nothing to close: SharedPreferences
	}

	@Override
	public List<PurchaseManager.PurchasedStoreItem> getPurchasedItemList() {
		List<PurchaseManager.PurchasedStoreItem> ret = new ArrayList<PurchaseManager.PurchasedStoreItem>();
		for (JSONObject o : unconsumed()) {
			// One store item per unconsumed record, each built from its sku, 1 and DBBase's
			// MAX_DATE; two records of one sku give two items.
			ret.add(new PurchaseManager.PurchasedStoreItem(o.optString("sku"), 1, MAX_DATE));
		}
		return ret;
	}

	@Override
	public List<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList() {
		// Lists every record, in any state and consumed or not, in stored order.
		JSONArray list = load();
		List<PurchaseManager.PurchasedHistoryItem> ret = new ArrayList<PurchaseManager.PurchasedHistoryItem>();
		for (int i = 0; i < list.length(); i++) {
			ret.add(toItem(list.optJSONObject(i)));
		}
		return ret;
	}

	/**
	 * Only developerPayload is rewritten, from payload_data, on every record whose orderId equals
	 * the item's transaction_id.
	 */
	@Override
	public void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchasedHistoryItem item) {
		JSONArray list = load();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.optJSONObject(i);
			if (o.optString("orderId").equals(item.transaction_id)) {
				try {
					o.put("developerPayload", item.payload_data);
				} catch (JSONException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		save(list);
	}
}
