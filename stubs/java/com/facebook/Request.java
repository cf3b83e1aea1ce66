// Stand-in for the Facebook SDK 3 (a sign-in service that is not rebuilt here): the "me" request
// answers on the main thread with the profile of the session's user.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private final Session session;
	private final GraphUserCallback callback;

	private Request(Session session, GraphUserCallback callback) {
		this.session = session;
		this.callback = callback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, callback);
	}

	/**
	 * Unlike the SDK, this stub makes no network call; it answers from the session's seed user.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (session != null && session.isOpened()) {
					callback.onCompleted(session.getUser(), new Response(null));
				} else {
					callback.onCompleted(null, new Response(new FacebookRequestError(
							new IllegalStateException("No open session"))));
				}
			}
		});
	}
}
