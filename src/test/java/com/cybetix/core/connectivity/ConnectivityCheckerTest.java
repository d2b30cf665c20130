/*
 * Exercises the ConnectivityChecker singleton under Robolectric. It checks how the checker reports
 * a connection for the active network's transport and validation. It checks that a network change
 * reaches the registered C# proxy only once the main looper runs, that a throwing proxy is logged,
 * and that stopping removes the network callback. Before each test, an activity is started so
 * UnityPlayer.currentActivity exists, and the checker's static state is cleared. Each test then
 * shapes the active network through the shadow of that activity's ConnectivityManager.
 */
package com.cybetix.core.connectivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ConnectivityCheckerTest {

    private ConnectivityManager connectivityManager;

    @Before
    public void setUp() {
        // Starting the activity sets UnityPlayer.currentActivity, which the service lookup below
        // reads.
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        // The singleton and the proxy are static: drop the previous test's.
        ReflectionHelpers.setStaticField(ConnectivityChecker.class, "instance", null);
        ReflectionHelpers.setStaticField(ConnectivityChecker.class, "cSharpProxyCallback", null);
        connectivityManager = UnityPlayer.currentActivity.getSystemService(ConnectivityManager.class);
    }

    /**
     * Gives the currently active network capabilities with one transport, plus
     * NET_CAPABILITY_VALIDATED when asked. It returns them so a test can hand the same object to a
     * network callback.
     */
    private NetworkCapabilities setActiveNetwork(int transport, boolean validated) {
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transport);
        if (validated) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }
        // The capabilities are keyed by getActiveNetwork(), so they belong to the network the
        // manager reports as active.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
        return capabilities;
    }

    @Test
    public void validatedWifiIsConnected() {
        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, true);

        assertTrue(ConnectivityChecker.getInstance().isConnectedToInternet());
    }

    @Test
    public void unvalidatedOtherTransportOrMissingNetworkIsNotConnected() {
        // One checker walks four states in order, and each assertion reads the state set just
        // before it: unvalidated wifi is false, validated Bluetooth is false, validated ethernet
        // is true, and no active network info is false.
        ConnectivityChecker checker = ConnectivityChecker.getInstance();

        setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, false);
        assertFalse(checker.isConnectedToInternet());

        setActiveNetwork(NetworkCapabilities.TRANSPORT_BLUETOOTH, true);
        assertFalse(checker.isConnectedToInternet());

        setActiveNetwork(NetworkCapabilities.TRANSPORT_ETHERNET, true);
        assertTrue(checker.isConnectedToInternet());

        // With no active network info, the checker must answer false rather than throw.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        assertFalse(checker.isConnectedToInternet());
    }

    @Test
    public void networkChangeRunsProxyOnUiThread() throws InterruptedException {
        NetworkCapabilities capabilities = setActiveNetwork(NetworkCapabilities.TRANSPORT_WIFI, true);
        List<Boolean> runsOnMainThread = new ArrayList<>();
        ConnectivityChecker checker = ConnectivityChecker.getInstance();
        // Each proxy call records whether it ran on the main looper, so the list shows both how
        // many calls happened and on which thread.
        checker.registerCSharpProxy(() -> runsOnMainThread.add(Looper.myLooper() == Looper.getMainLooper()));
        checker.startMonitoring();

        // The checker's callback is taken from the set the shadow manager holds after
        // startMonitoring.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivityManager).getNetworkCallbacks().iterator().next();
        // The callback is called from a separate thread, and join() ensures that call has fully
        // returned before the list is inspected.
        Thread system = new Thread(() -> callback.onCapabilitiesChanged(connectivityManager.getActiveNetwork(), capabilities));
        system.start();
        system.join();
        // The list is still empty after join(), so the proxy was posted to the main looper and not
        // run on the calling thread.
        assertTrue(runsOnMainThread.isEmpty());

        // Idling runs the posted work: exactly one proxy call, made on the main thread.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(true), runsOnMainThread);
    }

    @Test
    public void throwingProxyIsCaughtAndLogged() {
        ConnectivityChecker checker = ConnectivityChecker.getInstance();
        checker.registerCSharpProxy(() -> {
            throw new IllegalStateException("C# side gone");
        });
        checker.startMonitoring();

        // onLost makes the checker call the proxy; the proxy's exception must not escape, or the
        // test fails on this line.
        shadowOf(connectivityManager).getNetworkCallbacks().iterator().next().onLost(connectivityManager.getActiveNetwork());

        // The first entry under the ConnectivityChecker tag is a fixed prefix followed by the
        // exception's message.
        assertEquals("Failed executing C# proxy runnable callback: C# side gone",
                ShadowLog.getLogsForTag("ConnectivityChecker").get(0).msg);
    }

    @Test
    public void stopMonitoringUnregistersCallback() {
        ConnectivityChecker checker = ConnectivityChecker.getInstance();
        checker.startMonitoring();
        // startMonitoring registers one callback, and stopMonitoring leaves none.
        assertEquals(1, shadowOf(connectivityManager).getNetworkCallbacks().size());

        checker.stopMonitoring();

        assertTrue(shadowOf(connectivityManager).getNetworkCallbacks().isEmpty());
    }
}
