/*
 * Keeps the logged-in user's Facebook name, id and token, plus a first-use flag, in a private
 * SharedPreferences file behind a process-wide singleton. get creates the instance lazily from the
 * first context it sees, and every accessor reads or writes that file directly.
 */
package net.zenvevik.cokeconnections.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class UserHelper {
    private static final String USER_PREFS_NAME = "userdata.pref";
    private static final String PREF_FB_ID = "fb_id";
    private static final String PREF_FB_TOKEN = "fb_token";
    private static final String PREF_FB_NAME = "fb_name";
    private static final String FIRST_USE = "first_use";

    private static UserHelper instance;

    private final Context context;

    /**
     * Replaces any existing instance. get calls it only when none exists, so later contexts passed
     * to get are ignored.
     */
    public static void init(Context context) {
        instance = new UserHelper(context);
    }

    public static UserHelper get(Context context) {
        if (instance == null)
            init(context);

        return instance;
    }

    private UserHelper(Context context) {
        this.context = context;
    }

    private SharedPreferences getSharedPrefs() {
        return context.getSharedPreferences(USER_PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getFacebookId() {
        return getSharedPrefs().getString(PREF_FB_ID, null);
    }

    public void setFacebookId(String fbId) {
        // commit writes synchronously, so the value is on disk before the call returns.
        getSharedPrefs().edit().putString(PREF_FB_ID, fbId).commit();
    }

    public String getFacebookToken() {
        return getSharedPrefs().getString(PREF_FB_TOKEN, null);
    }

    public String getProfilePictureUrl() {
        return "https://graph.facebook.com/" + getFacebookId() + "/picture?type=normal";
    }

    public void setFacebookToken(String fbToken) {
        getSharedPrefs().edit().putString(PREF_FB_TOKEN, fbToken).commit();
    }

    public boolean isFacebookConnected() {
        // True once any Facebook id has been stored, as happens after a successful profile
        // request.
        return getFacebookId() != null;
    }

    public String getName() {
        return getSharedPrefs().getString(PREF_FB_NAME, null);
    }

    public void setName(String name) {
        getSharedPrefs().edit().putString(PREF_FB_NAME, name).commit();
    }

    public boolean getFirstUse () {
        // Defaults to true until setFirstUse(false) is stored.
        return getSharedPrefs().getBoolean(FIRST_USE, true);
    }

    public void setFirstUse (boolean firstUse) {
        getSharedPrefs().edit().putBoolean(FIRST_USE, firstUse).commit();
    }
}
