package net.zenvevik.cokeconnections.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.LoginApi;
import net.zenvevik.core.utils.Logger;

/**
 * Registers the device with GCM once, keeps the registration id and hands it to the backend.
 */
public class GcmHelper {

	private static final String GCM_PREFS_NAME = "gcm.pref";
	private static final String PREF_REG_ID = "registration_id";
	private static final String SENDER_ID = "000000000000";

	private final Activity activity;

	public GcmHelper(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Registers off the main thread when no id is kept yet, then saves the id as the signed-in
	 * user's push token.
	 */
	public void initGcm() {
		// Registering does network I/O, so it runs in the background. onPostExecute then calls the
		// backend on the main thread.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String registrationId = getRegistrationId(activity);
				// Registers only when no id is kept. A kept id is still sent to the backend on
				// every call.
				if (registrationId.isEmpty()) {
					try {
						registrationId = GoogleCloudMessaging.getInstance(activity).register(SENDER_ID);
					} catch (IOException e) {
						Logger.e(e);
						// Null skips the backend call. Nothing is saved, so the next call
						// registers again.
						return null;
					}
					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					getPrefs(activity).edit().putString(PREF_REG_ID, registrationId).commit();
				}
				return registrationId;
			}

			@Override
			protected void onPostExecute(String registrationId) {
				if (registrationId != null)
					new LoginApi(activity).savePushToken(registrationId, new BaseCokeApi.Callback<Void>() {
						@Override
						public void onSuccess(Void unused) {
							Logger.i("Push token saved");
						}
					});
			}
		}.execute();
	}

	/**
	 * The kept registration id, or an empty string before the first registration.
	 */
	public String getRegistrationId(Context context) {
		return getPrefs(context).getString(PREF_REG_ID, "");
	}

	private static SharedPreferences getPrefs(Context context) {
		return context.getSharedPreferences(GCM_PREFS_NAME, Context.MODE_PRIVATE);
	}
}
