/*
 * The contract a store backend fulfils: a startup hook, its purchase database, its publishing
 * store and its activity class.
 */
package kr.co.sysavan.ssiap;

import android.content.Context;

import kr.co.sysavan.ssiap.db.DBBase;

public interface IStoreImpl {
	void onInitializeFromApplciationStart(Context paramContext);
	DBBase createDB(Context paramContext);
	PurchaseManager.PublishingStore getPublishingStore();
	Class<?> getStoreActivityClass(Context paramContext);
}
