/*
 * Reads the Play Store country code through the Google Play Billing client and passes it to a
 * Unity object. The constructor builds a client from the current Unity activity's application
 * context and starts a connection. Only when setup reports OK is the billing config requested, and
 * only an OK response with a non-null config sends the country code to Unity and logs it.
 */
package com.fenrerex.billing;

import android.content.Context;
import android.util.Log;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingConfig;
import com.android.billingclient.api.BillingConfigResponseListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.GetBillingConfigParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.unity3d.player.UnityPlayer;

public class PlayStoreCountryHelper {

    /**
     * Replaced on each initBillingClient call; fetchBillingConfig reads this field when it runs,
     * so it uses whichever client is current.
     */
    private BillingClient billingClient;

    public PlayStoreCountryHelper() {
        // Throws if UnityPlayer.currentActivity is still null when the helper is constructed.
        Context context = UnityPlayer.currentActivity.getApplicationContext();
        initBillingClient(context);
    }

    private void fetchBillingConfig() {
        GetBillingConfigParams params = GetBillingConfigParams.newBuilder().build();

        billingClient.getBillingConfigAsync(params, new BillingConfigResponseListener() {
            @Override
            public void onBillingConfigResponse(BillingResult billingResult, BillingConfig billingConfig) {
                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && billingConfig != null) {
                    // Unity routes this by game object name and method name, so both strings must
                    // match the receiving script; the country code is the message argument.
                    UnityPlayer.UnitySendMessage(
                            "DeviceSettingsManager",
                            "OnReceivedStoreCountryCode",
                            billingConfig.getCountryCode()
                    );

                    Log.i("PlayStoreCountryHelper", "country code: " + billingConfig.getCountryCode());
                }
            }
        });
    }

    public void initBillingClient(Context context) {
        // The purchase listener is empty, so purchase updates are dropped; this client is only
        // used to read the billing config.
        billingClient = BillingClient.newBuilder(context)
                .setListener((billingResult, purchases) -> {})
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    fetchBillingConfig();
                } else {
                    // On failure nothing is sent to Unity, so the receiving side must cope with
                    // never getting a country code.
                    Log.e("PlayStoreCountryHelper", "Error code: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; no reconnect or retry is attempted, so no further config request
                // follows a disconnect.
                Log.w("BillingSetup", "Billing service disconnected.");
            }
        });
    }
}
