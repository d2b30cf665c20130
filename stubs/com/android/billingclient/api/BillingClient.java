// Stand-in for Google Play Billing (not served by any registry reached here); only the members
// that PlayStoreCountryHelper calls. Answers are read from the device: setup succeeds only
// when the Play Store app is installed, and the billing country is the country of the
// device's locale. Results are posted to the main looper, as the real client delivers them.
package com.android.billingclient.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

public class BillingClient {

    public @interface BillingResponseCode {
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
    }

    private static final String STORE_PACKAGE = "com.android.vending";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context) {
        this.context = context;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public void startConnection(BillingClientStateListener listener) {
        int code;
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            code = BillingResponseCode.OK;
        } catch (PackageManager.NameNotFoundException e) {
            code = BillingResponseCode.BILLING_UNAVAILABLE;
        }
        BillingResult result = new BillingResult(code);
        mainHandler.post(() -> listener.onBillingSetupFinished(result));
    }

    public void getBillingConfigAsync(GetBillingConfigParams params, BillingConfigResponseListener listener) {
        String country = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        BillingConfig config = new BillingConfig(country);
        mainHandler.post(() -> listener.onBillingConfigResponse(new BillingResult(BillingResponseCode.OK), config));
    }

    public static final class Builder {
        private final Context context;

        private Builder(Context context) {
            this.context = context;
        }

        /**
         * The listener is dropped here; the library's builder keeps it for purchase updates.
         */
        public Builder setListener(PurchasesUpdatedListener listener) {
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(context);
        }
    }
}
