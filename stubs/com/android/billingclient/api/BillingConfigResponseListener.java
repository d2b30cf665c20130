// Stand-in for Google Play Billing (not served by any registry reached here); only the members
// that PlayStoreCountryHelper calls.
package com.android.billingclient.api;

public interface BillingConfigResponseListener {
    void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig);
}
