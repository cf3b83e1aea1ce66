/*
 * Sends the login and push-token calls for the current user, reading the user's ids from
 * UserHelper. Each method builds a base request, adds one JSON "param" string and sends it
 * asynchronously. Each listener extends RequestListener. On failure it runs the shared logging and
 * event posting through super, then calls the caller's Callback.onError. Only testPush passes
 * response data back; the others report success with null.
 */
package net.zenvevik.cokeconnections.api;

import android.content.Context;

import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response.Status;
import net.zenvevik.core.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginApi extends BaseCokeApi {

	public LoginApi(Context context) {
		super(context);
	}

	public void doLogin(final Callback<String> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Users::LoginUser");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		// The JSON is built by string formatting, so the token is placed between the quotes
		// exactly as returned. For a token abc the param is {"fbtoken":"abc"}.
		request.addParam("param", String.format("{\"fbtoken\":\"%s\"}", userHelper.getFacebookToken()));

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				// The response body is ignored; reaching this method is the only success signal
				// the caller gets.
				callback.onSuccess(null);
			}

			@Override
			public void onError(Status status, Response response) {
				// Logs the body before the shared handler, so the server's reply is recorded ahead
				// of the generic status log and event.
				Logger.e(response.getContent());
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void savePushToken(String token, final Callback<Void> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Push::SavePushToken");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fbuid", userHelper.getFacebookId());
			jsonObject.put("platform", "android");
			jsonObject.put("token", token);
		} catch (JSONException e) {
			// A JSONException is rethrown unchecked on the calling thread, before any request is
			// sent, so the callback is never called.
			throw new RuntimeException(e);
		}
		request.addParam("param", jsonObject.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(null);
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	/**
	 * Sends the same fbuid/platform/token body as savePushToken; only the "func" value differs.
	 */
	public void deletePushToken(String token, final Callback<Void> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Push::DeletePushToken");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fbuid", userHelper.getFacebookId());
			jsonObject.put("platform", "android");
			jsonObject.put("token", token);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", jsonObject.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(null);
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void testPush(String token, final Callback<String> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Push::TestPushPopup");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		JSONObject jsonObject = new JSONObject();
		try {
			JSONArray jsonArray = new JSONArray();
			// Builds a one-element array holding the current user's id, e.g. {"fbuids":["123"]}.
			jsonArray.put(0, userHelper.getFacebookId());
			jsonObject.put("fbuids", jsonArray);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", jsonObject.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				// Hands the raw response text to the caller without parsing it.
				callback.onSuccess(response.getContent());
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				// Unlike doLogin, the body is logged after the shared handler has already posted
				// the failure event.
				Logger.e(response.getContent());
				callback.onError();
			}
		});
	}
}
