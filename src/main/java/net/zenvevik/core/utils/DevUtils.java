package net.zenvevik.core.utils;

import android.app.Activity;
import android.view.WindowManager;

public class DevUtils {

	/**
	 * Wakes the device and shows the activity over the lock screen.
	 */
	public static void turnScreenOn(Activity activity) {
		// These flags apply to this window only. A secure keyguard still asks for the credential.
		activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	}
}
