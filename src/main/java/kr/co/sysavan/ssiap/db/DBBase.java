/*
 * The base type for purchase databases. Subclasses supply closing, the purchased-item and history
 * collections, and updates to a history item's extra data. The unconsumed-items query is optional.
 */
package kr.co.sysavan.ssiap.db;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

import kr.co.sysavan.ssiap.PurchaseManager;

public abstract class DBBase {
	public static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
	public static final Date MAX_DATE = new Date(3000, 12, 31);

	public ArrayList<PurchaseManager.UnconsumedPurchasedItem> getUnconsumedPurchaseItem() {
		// This default always throws, so only subclasses that override it support the query.
		throw new IllegalStateException("GetUnconsumedPurchaseItem() is not support");
	}

	public abstract void close();

	public abstract Collection<PurchaseManager.PurchasedStoreItem> getPurchasedItemList();

	public abstract Collection<PurchaseManager.PurchasedHistoryItem> getPurchasedHistoryList();

	public abstract void updateEtcDataInPurchasedHistoryItem(PurchaseManager.PurchasedHistoryItem item);
}
