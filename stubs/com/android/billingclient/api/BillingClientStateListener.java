// Stand-in for Google Play Billing (not served by any registry reached here); only the members
// that PlayStoreCountryHelper calls.
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
