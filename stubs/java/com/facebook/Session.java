// Stand-in for the Facebook SDK 3 (a sign-in service that is not rebuilt here). Opening a session
// signs in the seed user (stubs/resources/backend-data.json) whose fbuid the system property
// "facebook.user" names, answering on the main thread; with none or an unknown one the sign-in
// fails as CLOSED_LOGIN_FAILED.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Session {

	private static final String USER_PROPERTY = "facebook.user";

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	private static Session activeSession;

	private SessionState state = SessionState.CREATED;
	private JSONObject user;

	public static Session getActiveSession() {
		return activeSession;
	}

	/**
	 * The activity and allowLoginUI are ignored and no login screen ever opens in this stub,
	 * whereas the Facebook SDK can show its login UI here.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, final StatusCallback callback) {
		final Session session = new Session();
		activeSession = session;
		session.state = SessionState.OPENING;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				callback.call(session, SessionState.OPENING, null);
				session.user = findSeedUser(System.getProperty(USER_PROPERTY));
				if (session.user != null) {
					session.state = SessionState.OPENED;
					callback.call(session, session.state, null);
				} else {
					session.state = SessionState.CLOSED_LOGIN_FAILED;
					callback.call(session, session.state, new IllegalStateException("Facebook login failed"));
				}
			}
		});
		return session;
	}

	public boolean isOpened() {
		return state.isOpened();
	}

	public String getAccessToken() {
		return user != null ? user.optString("fbtoken") : null;
	}

	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		user = null;
	}

	/**
	 * Always returns false and ignores its arguments in this stub, whereas the SDK's session uses
	 * this call to complete a login returning from its login activity.
	 */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	GraphUser getUser() {
		final String id = user.optString("fbuid");
		final String name = user.optString("firstName") + " " + user.optString("lastName");
		return new GraphUser() {
			@Override
			public String getId() {
				return id;
			}

			@Override
			public String getName() {
				return name;
			}
		};
	}

	private static JSONObject findSeedUser(String fbuid) {
		if (fbuid == null)
			return null;
		try (InputStream in = Session.class.getResourceAsStream("/backend-data.json")) {
			JSONArray users = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()).getJSONArray("users");
			for (int i = 0; i < users.length(); i++) {
				if (fbuid.equals(users.getJSONObject(i).getString("fbuid")))
					return users.getJSONObject(i);
			}
			return null;
		} catch (java.io.IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
