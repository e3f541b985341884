/*
 * Leaves BillingHelper unpaid. It checks that a purchase reaches Unity as purchaseType 3, that
 * PurchaseManager records no store item, and that a restore returns an empty items list.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.sysavan.ssiap.PurchaseManager;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPTest extends SSGameIAPTestBase {

    @Test
    public void unpaidPurchaseFailsAndRestoreFindsNothing() throws Exception {
        initIAP();

        SSGameIAP.purchaseItem("shark_pack", "Shark Pack", "$0.99", 1);
        runUntil(() -> unity.size() == 1);
        assertEquals("OnPurchaseProductResult {\"productId\":\"shark_pack\",\"purchaseType\":3}", unity.get(0));
        assertTrue(PurchaseManager.inst().getPurchasedStoreItemIds().isEmpty());

        SSGameIAP.restoreNonConsumableItems();
        runUntil(() -> unity.size() == 2);
        assertEquals("OnRestoreProductResult {\"items\":[],\"restoreType\":2}", unity.get(1));
    }
}
