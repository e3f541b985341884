/*
 * Stand-in for the purchase states of Google Play billing,
 * part of the billing helper that can't be had here.
 */
package kr.co.sysavan.ssiap.billing;

public class PurchaseStatus {
    public enum State {
        PURCHASED
    }
}
