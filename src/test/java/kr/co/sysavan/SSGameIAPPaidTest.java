/*
 * Checks a paid consumable purchase from start to finish. With BillingHelper set to pay, the
 * purchase reaches Unity as purchaseType 1. The validation JSON names the protocol, the item and
 * the order id. A second purchase of the same item succeeds with a new order id.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import kr.co.sysavan.ssiap.billing.BillingHelper;
import kr.co.sysavan.ssiap.billing.SkuDetails;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPPaidTest extends SSGameIAPTestBase {

    /**
     * setPaid is a static switch on BillingHelper, so it is turned off after each test to keep the
     * other tests unpaid.
     */
    @After
    public void unpaid() {
        BillingHelper.setPaid(false);
    }

    @Test
    public void paidConsumableIsValidatedConsumedAndBoughtAgain() throws Exception {
        BillingHelper.addProduct(new SkuDetails("{\"productId\":\"shark_food\",\"price\":\"$0.99\",\"price_amount_micros\":990000,"
                + "\"price_currency_code\":\"USD\",\"title\":\"Shark Food\"}"));
        BillingHelper.setPaid(true);
        initIAP();

        SSGameIAP.purchaseItem("shark_food", "Shark Food", "$0.99", 1);
        runUntil(() -> unity.size() == 1);
        assertEquals("OnPurchaseProductResult {\"productId\":\"shark_food\",\"purchaseType\":1}", unity.get(0));
        JSONObject first = new JSONObject(SSGameIAP.getPurchaseValidationJson());
        assertEquals("googleplay_v3", first.getString("protocol"));
        assertEquals("shark_food", first.getString("store_item_id"));
        // tid must equal the orderId inside the purchase's original JSON.
        assertEquals(new JSONObject(first.getString("original_json")).getString("orderId"), first.getString("tid"));
        // Right after a purchase, the current and latest validation JSON are the same text.
        assertEquals(SSGameIAP.getPurchaseValidationJson(), SSGameIAP.getLatestPurchaseValidationJson());

        // The second purchase of the same id must succeed again and give a different tid. This
        // shows a new order was made, not the first one reported twice.
        SSGameIAP.purchaseItem("shark_food", "Shark Food", "$0.99", 1);
        runUntil(() -> unity.size() == 2);
        assertEquals("OnPurchaseProductResult {\"productId\":\"shark_food\",\"purchaseType\":1}", unity.get(1));
        assertNotEquals(first.getString("tid"), new JSONObject(SSGameIAP.getPurchaseValidationJson()).getString("tid"));
    }
}
