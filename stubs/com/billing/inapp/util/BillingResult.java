// Stand-in for the result class of the in-app billing helper (the IabResult of Google's in-app
// billing v3 sample), which is not served by any registry.
package com.billing.inapp.util;

public class BillingResult {

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    /**
     * A response code of 0 is the store's OK code; every other code is a failure.
     */
    public boolean isSuccess() {
        return response == 0;
    }

    @Override
    public String toString() {
        return "BillingResult: " + message + " (response: " + response + ")";
    }
}
