/*
 * Runs under Robolectric and checks that PurchaseDb rows outlive the object that wrote them.
 * Separate instances on the same application context are expected to see the same rows. A repeated
 * updatePurchase for an order id replaces that order's row. setConsumed takes a purchase out of
 * the owned and unconsumed lists, and clear empties the store for later instances.
 */
package kr.co.sysavan.ssiap.db;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import kr.co.sysavan.ssiap.PurchaseManager;
import kr.co.sysavan.ssiap.billing.PurchaseStatus;

@RunWith(RobolectricTestRunner.class)
public class PurchaseDbTest {

    @Test
    public void keepsPurchasesAndConsumptionAcrossInstances() {
        Context app = RuntimeEnvironment.getApplication();
        PurchaseDb db = new PurchaseDb(app);
        db.updatePurchase("GPA.1", "shark_pack", PurchaseStatus.State.PURCHASED, 1L, "p1", "{\"orderId\":\"GPA.1\"}", "s1");
        db.updatePurchase("GPA.2", "coins", PurchaseStatus.State.PURCHASED, 2L, "p2", "{\"orderId\":\"GPA.2\"}", "s2");
        // Same order id and item as the first call. The later assertions expect it to overwrite
        // that row, so the history holds 2 rows and the unconsumed entry carries p3, the second
        // JSON and s3.
        db.updatePurchase("GPA.1", "shark_pack", PurchaseStatus.State.PURCHASED, 3L, "p3", "{\"orderId\":\"GPA.1\",\"n\":2}", "s3");
        db.setConsumed("GPA.2", "coins");

        // A fresh instance on the same Context, so everything below is read back from storage
        // rather than from state held in db.
        PurchaseDb reopened = new PurchaseDb(app);
        assertEquals(2, reopened.getPurchasedHistoryList().size());
        List<PurchaseManager.PurchasedStoreItem> owned = reopened.getPurchasedItemList();
        // Only GPA.1 is expected to be owned once GPA.2 is consumed.
        assertEquals(1, owned.size());
        assertEquals("shark_pack", owned.get(0).store_item_id);
        assertEquals(DBBase.MAX_DATE, owned.get(0).expired_date);
        List<PurchaseManager.UnconsumedPurchasedItem> unconsumed = reopened.getUnconsumedPurchaseItem();
        assertEquals(1, unconsumed.size());
        // Joins the five fields with spaces so that one comparison checks them all.
        assertEquals("GPA.1 shark_pack p3 {\"orderId\":\"GPA.1\",\"n\":2} s3", unconsumed.get(0).transaction_id + " " + unconsumed.get(0).store_item_id
                + " " + unconsumed.get(0).payload_data + " " + unconsumed.get(0).market_payload_data + " " + unconsumed.get(0).signature_data);

        reopened.clear();
        // Read through yet another instance, so clear must reach storage and not just the reopened
        // object.
        assertEquals(0, new PurchaseDb(app).getPurchasedHistoryList().size());
    }
}
