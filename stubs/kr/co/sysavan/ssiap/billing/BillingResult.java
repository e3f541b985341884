/*
 * Stand-in for the result of a Google Play billing call (response code and message),
 * part of the billing helper that can't be had here.
 */
package kr.co.sysavan.ssiap.billing;

public class BillingResult {
    private final int mResponse;
    private final String mMessage;

    public BillingResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public int getResponse() {
        return mResponse;
    }

    public String getMessage() {
        return mMessage;
    }

    public boolean isSuccess() {
        return mResponse == BillingHelper.BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "BillingResult: " + mMessage + " (response " + mResponse + ")";
    }
}
