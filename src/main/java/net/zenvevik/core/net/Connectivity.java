package net.zenvevik.core.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import net.zenvevik.core.functions.Action1;

public class Connectivity {

	/**
	 * Reads the current network state without blocking, so it may be called on the main thread.
	 */
	public static boolean hasActiveInternetConnection(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline. Connected means a network link,
		// not that the internet is reachable.
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Checks the connection off the calling thread and answers on the main thread.
	 */
	public static void checkInternetConnectivity(final Context context, final Action1<Boolean> callback) {
		// Bound to the main looper, so the callback runs on the main thread whatever thread the
		// caller used.
		final Handler handler = new Handler(Looper.getMainLooper());
		// A new thread is started for each call.
		new Thread(new Runnable() {
			@Override
			public void run() {
				final boolean connected = hasActiveInternetConnection(context);
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.run(connected);
					}
				});
			}
		}).start();
	}
}
