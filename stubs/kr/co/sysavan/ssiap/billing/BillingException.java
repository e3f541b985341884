/*
 * Stand-in for the checked exception of a failed Google Play billing call,
 * part of the billing helper that can't be had here.
 */
package kr.co.sysavan.ssiap.billing;

public class BillingException extends Exception {
    public BillingException(String message) {
        super(message);
    }
}
