// Stand-in for Google Play Billing (not served by any registry reached here); only the members
// that PlayStoreCountryHelper calls.
package com.android.billingclient.api;

public final class BillingConfig {
    private final String countryCode;

    BillingConfig(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getCountryCode() {
        return countryCode;
    }
}
