/*
 * Hides the on-screen keyboard for whichever view in an activity currently has focus.
 */
package net.zenvevik.cokeconnections.ui.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {
    public static void hideKeyboard(Activity activity) {
        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // check if no view has focus:
        View v = activity.getCurrentFocus();
        // With no focused view there is no window token to pass, so nothing is hidden.
        if (v == null)
            return;

        // HIDE_NOT_ALWAYS leaves open a keyboard that was opened with SHOW_FORCED.
        inputManager.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
