package com.LanvaTro.dirchihaja;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** Answers whether the device has a network connection. */
final class NetworkUtils {
	private static Context appContext;

	private NetworkUtils() {
	}

	/** Called as the app's components start, so that isAvailable can reach the system. */
	static void init(Context context) {
		appContext = context.getApplicationContext();
	}

	static boolean isAvailable() {
		if (appContext == null) {
			return false;
		}
		ConnectivityManager manager =
				(ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
		return (info != null) && info.isConnected();
	}
}
