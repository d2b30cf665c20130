/*
 * Reports whether the device has a validated internet connection and tells a Unity C# proxy
 * whenever the default network changes. One lazily created instance asks the system
 * ConnectivityManager for capabilities, either on demand through isConnectedToInternet or from
 * callbacks after startMonitoring. Each callback recomputes isConnected and then runs the
 * registered proxy on the UI thread. The proxy receives no data, so the C# side must call
 * isConnectedToInternet to read the new state.
 */
package com.cybetix.core.connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class ConnectivityChecker
{
	private static ConnectivityChecker instance;
	private ConnectivityManager connectivityManager;
	private ConnectivityManager.NetworkCallback networkCallback;
	private boolean isConnected = false;

	/**
	 * Read when the first instance is built, so UnityPlayer.currentActivity must already be set
	 * before getInstance is first called.
	 */
	private Context context = UnityPlayer.currentActivity.getApplicationContext();
	/**
	 * Static, so a proxy registered once stays in effect across start and stop cycles until it is
	 * replaced.
	 */
	private static Runnable cSharpProxyCallback = null;

	//////////////////////////////////
	//			C# Proxy			//
	//////////////////////////////////
	public void registerCSharpProxy(Runnable proxy)
	{
		cSharpProxyCallback = proxy;
	}

	public void startMonitoring()
	{
		// Reuses the cached callback if one exists; after stopMonitoring a new callback object is
		// created.
		connectivityManager.registerDefaultNetworkCallback(getNetworkCallback());
	}

	public void stopMonitoring()
	{
		if (networkCallback != null)
		{
			try
			{
				connectivityManager.unregisterNetworkCallback(networkCallback);
			}
			catch (Exception e)
			{
				e.printStackTrace();  // Callback might not be registered
			}

			// Cleared even when unregistering failed, so the next startMonitoring builds a fresh
			// callback.
			networkCallback = null;
		}
	}

	/**
	 * A null argument means the active network and its capabilities are queried now. Otherwise the
	 * capabilities delivered by a callback are used as they are.
	 */
	private void updateConnectionStatus(final NetworkCapabilities updatedCapabilities)
	{
		NetworkCapabilities capabilities;

		if (updatedCapabilities == null)
		{
			Network network = connectivityManager.getActiveNetwork();

			if (network == null)
			{
				isConnected = false;
				return;
			}

			capabilities = connectivityManager.getNetworkCapabilities(network);
		}
		else
		{
			capabilities = updatedCapabilities;
		}

		if (capabilities == null)
		{
			isConnected = false;
			return;
		}

		boolean hasTransport = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
									|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
									|| capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);

		boolean isConnectionValid = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
		// Both checks are needed; for example, a Wi-Fi network without the validated capability
		// still counts as disconnected.
		isConnected = hasTransport && isConnectionValid;
	}

	//////////////////////////////////
	//			Public API			//
	//////////////////////////////////
	public static ConnectivityChecker getInstance()
	{
		if (instance == null)
		{
			instance = new ConnectivityChecker();
		}

		return instance;
	}

	private ConnectivityChecker()
	{
		connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		updateConnectionStatus(null);  // Initial connection status
	}

	public boolean isConnectedToInternet()
	{
		updateConnectionStatus(null);  // Refresh connection status before returning it
		return isConnected;
	}

	///////////////////////////////////////////////////////////////////////
	//			Actual networkCallback and Unity callback logic			//
	///////////////////////////////////////////////////////////////////////
	private ConnectivityManager.NetworkCallback getNetworkCallback()
	{
		if (networkCallback == null)
		{
			networkCallback = new ConnectivityManager.NetworkCallback()
			{
				@Override
				public void onAvailable(Network network)
				{
					// onAvailable and onLost pass no capabilities, so the status is taken from
					// whatever network is active at that moment rather than from the network in
					// the event.
					evaluateAndNotify(null);
				}

				@Override
				public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities)
				{
					evaluateAndNotify(capabilities);
				}

				@Override
				public void onLost(Network network)
				{
					evaluateAndNotify(null);
				}
			};
		}

		return networkCallback;
	}

	private void evaluateAndNotify(final NetworkCapabilities newCapabilities)
	{
		updateConnectionStatus(newCapabilities);
		notifyUnity();
	}

	// Sends the calls to Unity on the UI thread
	private void notifyUnity()
	{
		// Network callbacks arrive on a system thread, so the proxy call is posted to the
		// activity's UI thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				if (cSharpProxyCallback != null)
				{
					try
					{
						cSharpProxyCallback.run();
					}
					catch (Exception e)
					{
						Log.e("ConnectivityChecker", "Failed executing C# proxy runnable callback: " + e.getMessage());
					}
				}
			}
		});
	}
}
