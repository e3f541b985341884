/*
 * Lists one product and adds one owned purchase to BillingHelper before initIAP. It then checks
 * three Unity callbacks in order: the product info, the restore list, and a purchase of the owned
 * item.
 */
package kr.co.sysavan;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

import kr.co.sysavan.ssiap.billing.BillingHelper;
import kr.co.sysavan.ssiap.billing.Purchase;
import kr.co.sysavan.ssiap.billing.SkuDetails;

@RunWith(RobolectricTestRunner.class)
public class SSGameIAPOwnedTest extends SSGameIAPTestBase {

    @Test
    public void ownedProductIsDescribedRestoredAndReportedPurchased() throws Exception {
        BillingHelper.addProduct(new SkuDetails("{\"productId\":\"shark_pack\",\"price\":\"₩1,200\",\"price_amount_micros\":1200000000,"
                + "\"price_currency_code\":\"KRW\",\"title\":\"Shark Pack\"}"));
        BillingHelper.addOwnedPurchase(new Purchase("inapp", "{\"orderId\":\"GPA.1\",\"productId\":\"shark_pack\",\"purchaseTime\":1,"
                + "\"purchaseState\":0,\"purchaseToken\":\"t\"}", "sig"));
        initIAP();

        // Only shark_pack has details, so the expected reply describes it alone. Its 1200000000
        // micros become valuePrice 1200.00, and countryCode comes from the default locale.
        SSGameIAP.requestProducts("[\"shark_pack\",\"not_on_sale\"]");
        runUntil(() -> unity.size() == 1);
        assertEquals("OnProductInfoResult {\"productId\":\"shark_pack\",\"title\":\"Shark Pack\",\"readablePrice\":\"₩1,200\","
                + "\"valuePrice\":\"1200.00\",\"currencyCode\":\"KRW\",\"countryCode\":\"" + Locale.getDefault().getCountry() + "\"}", unity.get(0));

        SSGameIAP.restoreNonConsumableItems();
        runUntil(() -> unity.size() == 2);
        // The purchase added as owned comes back in the items list, with restoreType 2.
        assertEquals("OnRestoreProductResult {\"items\":[\"shark_pack\"],\"restoreType\":2}", unity.get(1));

        // Buying an item that is already owned still reports purchaseType 1, the value a paid
        // purchase gets in SSGameIAPPaidTest.
        SSGameIAP.purchaseItem("shark_pack", "Shark Pack", "₩1,200", 2);
        runUntil(() -> unity.size() == 3);
        assertEquals("OnPurchaseProductResult {\"productId\":\"shark_pack\",\"purchaseType\":1}", unity.get(2));
    }
}
