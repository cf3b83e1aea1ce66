package net.zenvevik.core.utils;

import android.content.Context;
import android.widget.Toast;

public class Notifier {

	/**
	 * Makes a short toast; the caller shows it.
	 */
	public static Toast toast(Context context, String text) {
		// Returned unshown, with LENGTH_SHORT, so the caller can change it before calling show.
		return Toast.makeText(context, text, Toast.LENGTH_SHORT);
	}
}
