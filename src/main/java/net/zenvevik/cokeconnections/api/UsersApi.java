/*
 * Fetches other users, chats and shared songs, and sends location and block changes for the
 * current user. Each public method builds a base request, puts a JSON "param" string on it and
 * sends it asynchronously through a RequestListener. Failures therefore log, post the
 * connection-failed event, then call Callback.onError. Replies are read from the "result" array by
 * the private deserializers. getUsers, getMatchingUsers and getMoreMatchingUsers all call the same
 * matching endpoint and differ only in the param they send.
 */
package net.zenvevik.cokeconnections.api;

import android.content.Context;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response.Status;
import net.zenvevik.cokeconnections.models.BlockedChat;
import net.zenvevik.cokeconnections.models.OpenChat;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.core.utils.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UsersApi extends BaseCokeApi {

	public UsersApi(Context context) {
		super(context);
	}

	/**
	 * Restricts the matching search to the given ids. With ids a and b the param is
	 * {"filter":{"fbuids":["a","b"]},"fbuid":"<own id>"}.
	 */
	public void getUsers(List<String> userIds, final Callback<List<User>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Users::SearchMatchingUsers");

		// Add the params
		JSONObject jsonObject = new JSONObject();
		JSONObject idsObject = new JSONObject();
		try {
			idsObject.put("fbuids", new JSONArray(userIds));

			jsonObject.put("filter", idsObject);

			jsonObject.put("fbuid", UserHelper.get(getContext()).getFacebookId());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", jsonObject.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(deserializeMatches(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	/**
	 * Sends only the caller's fbuid, with no filter or page, as a plain search for matches.
	 */
	public void getMatchingUsers(final Callback<List<User>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Users::SearchMatchingUsers");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		request.addParam("param", String.format("{\"fbuid\":\"%s\"}", userHelper.getFacebookId()));

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(deserializeMatches(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void getMoreMatchingUsers(int page, final Callback<List<User>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Users::SearchMatchingUsers");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		// The page number goes in as a JSON number via %d, so page 2 gives {"page":
		// 2,"fbuid":"<own id>"}.
		request.addParam("param",
				String.format("{\"page\": %d,\"fbuid\":\"%s\"}", page, userHelper.getFacebookId()));

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(deserializeMatches(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void getOpenChats(final Callback<List<OpenChat>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Chat::GetOpenChats");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		request.addParam("param", String.format("{\"fbuid\":\"%s\"}", userHelper.getFacebookId()));

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(deserializeOpenChats(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void getBlockedChats(final Callback<List<BlockedChat>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Chat::GetBlockedUsers");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		request.addParam("param", String.format("{\"fbuid\":\"%s\"}", userHelper.getFacebookId()));

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(deserializeBlockedChats(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	/**
	 * The Location must be non-null. Its latitude and longitude are sent as JSON numbers under
	 * "lat" and "lon".
	 */
	public void updateLocation(Location location, final Callback<Void> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Users::SetUserLocation");

		// Add the params
		UserHelper userHelper = UserHelper.get(getContext());
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fbuid", userHelper.getFacebookId());
			jsonObject.put("lat", location.getLatitude());
			jsonObject.put("lon", location.getLongitude());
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

	/**
	 * Both ids come from the caller, not from UserHelper. The reply is a track list, so it is
	 * parsed with TracksApi.parseTracks.
	 */
	public void getCommonSongs(String userId, String friendUserId, final Callback<List<Track>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Users::GetCommonSongs");

		// Add the params
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fbuid", userId);
			jsonObject.put("otherFbuid", friendUserId);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", jsonObject.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(TracksApi.parseTracks(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	/**
	 * blockUser and unblockUser send the same fbuid/fbuidBlocked body; only the "func" value
	 * differs.
	 */
	public void blockUser(String userId, String friendUserId, final Callback<Void> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Chat::BlockUser");

		// Add the params
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fbuid", userId);
			jsonObject.put("fbuidBlocked", friendUserId);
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

	public void unblockUser(String userId, String friendUserId, final Callback<Void> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Chat::UnblockUser");

		// Add the params
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("fbuid", userId);
			jsonObject.put("fbuidBlocked", friendUserId);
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

	/**
	 * Each "result" element wraps a nested "user" object with its own "distance" and "percentage".
	 * The percentage is narrowed from double to float.
	 */
	private List<User> deserializeMatches(Response response) {
		List<User> users = new ArrayList<>();
		try {
			JSONArray result = ((JSONObject) response.getJSON()).getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				JSONObject userObject = (JSONObject) result.get(i);
				User user = new User();
				// getLong reads a fractional distance such as 2.7 as 2.
				user.setDistance(userObject.getLong("distance"));
				user.setMatchPercentage((float) userObject.getDouble("percentage"));
				JSONObject userDetails = userObject.getJSONObject("user");
				user.setId(userDetails.getString("fbuid"));
				user.setFirstName(userDetails.getString("firstName"));
				user.setLastName(userDetails.getString("lastName"));
				user.setProfilePictureUrl(userDetails.getString("profilePictureUrl"));
				user.setLocationLat(userDetails.getDouble("locationLat"));
				user.setLocationLon(userDetails.getDouble("locationLon"));
				users.add(user);
			}
			return users;
		} catch (JSONException e) {
			Logger.e(e);
			throw new RuntimeException(e);
		}
	}

	private List<User> deserializeUsers(Response response) {
		List<User> users = new ArrayList<>();
		try {
			JSONArray result = ((JSONObject) response.getJSON()).getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				JSONObject userDetails = (JSONObject) result.get(i);
				User user = new User();
				user.setId(userDetails.getString("fbuid"));
				user.setFirstName(userDetails.getString("firstName"));
				user.setLastName(userDetails.getString("lastName"));
				user.setProfilePictureUrl(userDetails.getString("profilePictureUrl"));
				user.setLocationLat(userDetails.getDouble("locationLat"));
				user.setLocationLon(userDetails.getDouble("locationLon"));
				users.add(user);
			}
			return users;
		} catch (JSONException e) {
			Logger.e(e);
			throw new RuntimeException(e);
		}
	}

	private List<OpenChat> deserializeOpenChats(Response response) {
		List<OpenChat> openChats = new ArrayList<>();
		// The cast is outside the try, so a non-object body throws ClassCastException rather than
		// the wrapped RuntimeException.
		JSONObject json = (JSONObject) response.getJSON();
		try {
			final JSONArray result = json.getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				final JSONObject chatJson = result.getJSONObject(i);
				final OpenChat openChat = new OpenChat();
				openChat.setUserId(chatJson.getString("fbuid"));
				// The server value is multiplied by 1000 before it is stored, so maxTimestamp 1500
				// is stored as 1500000.
				openChat.setLastMessageTimestamp(chatJson.getLong("maxTimestamp") * 1000L);
				openChat.setUnreadMessages(chatJson.getInt("newMessages"));
				openChats.add(openChat);
			}
			return openChats;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Only each element's "fbuid" is read; any other fields in the reply are ignored.
	 */
	private List<BlockedChat> deserializeBlockedChats(Response response) {
		List<BlockedChat> blockedChats = new ArrayList<>();
		JSONObject json = (JSONObject) response.getJSON();
		try {
			JSONArray result = json.getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				JSONObject chatJson = result.getJSONObject(i);
				BlockedChat blockedChat = new BlockedChat();
				blockedChat.setUserId(chatJson.getString("fbuid"));
				blockedChats.add(blockedChat);
			}
			return blockedChats;
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}
}
