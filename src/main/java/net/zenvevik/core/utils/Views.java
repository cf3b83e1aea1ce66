/*
 * The first two lookups cast unchecked, so a wrong type fails only where the result is used. The
 * third casts through the Class and fails at once.
 */
package net.zenvevik.core.utils;

import android.app.Activity;
import android.view.View;

/**
 * findViewById typed to what the caller expects.
 */
@SuppressWarnings("unchecked")
public class Views {

	public static <T extends View> T findById(Activity activity, int id) {
		return (T) activity.findViewById(id);
	}

	public static <T extends View> T findById(View view, int id) {
		return (T) view.findViewById(id);
	}

	public static <T extends View> T findById(View view, int id, Class<T> viewClass) {
		return viewClass.cast(view.findViewById(id));
	}
}
