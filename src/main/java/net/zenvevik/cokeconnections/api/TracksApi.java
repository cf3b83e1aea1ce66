/*
 * Manages the user's song library and playlist on the backend. Each public method builds a base
 * request with a JSON "param" that carries the user's fbuid from UserHelper, sends it
 * asynchronously, and turns the reply's "result" field into models for the Callback. parseTracks
 * is static and is also used by UsersApi for the same track-list format. Parse failures are
 * rethrown as RuntimeException inside the response handler, not passed to Callback.onError.
 */
package net.zenvevik.cokeconnections.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.Response.Status;
import net.zenvevik.cokeconnections.libs.webrequest.WebRequest.WebRequestListener;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.core.utils.Logger;
import net.zenvevik.core.utils.Notifier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracksApi extends BaseCokeApi {

	public TracksApi(Context context) {
		super(context);
	}

	public void addCustomSong(String trackAuthor, String trackName, final Callback<Track> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Library::AddCustomSong");

		// Add the params
		JSONObject params = new JSONObject();
		try {
			params.put("fbuid", UserHelper.get(getContext()).getFacebookId());
			params.put("band", trackAuthor);
			params.put("title", trackName);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", params.toString());

		// Make the request
		request.makeRequestAsync(new WebRequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				// If the body has an "error" key, this first call shows its message as a toast and
				// returns null. Otherwise the else branch parses the response a second time to get
				// the Track it passes on.
				if (parseAddTrackResponse(response) == null) {
					Logger.e(response);
					callback.onError();
				} else {
					callback.onSuccess(parseAddTrackResponse(response));
				}
			}

			@Override
			public void onError(Status status, Response response) {
				callback.onError();
			}
		});
	}

	public void getLibrary(final Callback<List<Track>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Library::GetLibrary");

		// Add the params
		JSONObject params = new JSONObject();
		try {
			params.put("fbuid", UserHelper.get(getContext()).getFacebookId());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", params.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				callback.onSuccess(parseTracks(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void getPlaylist(final Callback<List<Integer>> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Playlist::GetPlaylist");

		// Add the params
		JSONObject params = new JSONObject();
		try {
			params.put("fbuid", UserHelper.get(getContext()).getFacebookId());
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", params.toString());

		// Make the request
		request.makeRequestAsync(new RequestListener() {

			@Override
			public void onRequestSuccessful(Response response) {
				// Passes only the ordered track ids. Callers match them against tracks loaded by
				// getLibrary.
				callback.onSuccess(parsePlaylistItems(response));
			}

			@Override
			public void onError(Status status, Response response) {
				super.onError(status, response);
				callback.onError();
			}
		});
	}

	public void savePlaylist(List<Integer> trackIds, final Callback<Void> callback) {
		// Create the base api request
		WebRequest request = getBaseRequest("Playlist::SavePlaylist");

		// Add the params
		JSONObject params = new JSONObject();
		try {
			params.put("fbuid", UserHelper.get(getContext()).getFacebookId());
			// JSONArray(Collection) keeps the list order, so ids [3, 7] are sent as
			// {"songIds":[3,7]}.
			params.put("songIds", new JSONArray(trackIds));
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		request.addParam("param", params.toString());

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
	 * Reads "result" as an array of integers in server order. An empty array gives an empty list.
	 * A missing key or a non-integer element becomes a RuntimeException.
	 */
	private List<Integer> parsePlaylistItems(Response response) {
		List<Integer> playlist = new ArrayList<>();
		try {
			// The cast expects a top-level JSON object. Any other shape throws ClassCastException,
			// which this catch block does not handle.
			JSONArray result = ((JSONObject) response.getJSON()).getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				playlist.add(result.getInt(i));
			}
			return playlist;
		} catch (JSONException e) {
			Logger.e(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Static so that UsersApi.getCommonSongs can parse its reply the same way without a TracksApi
	 * instance.
	 */
	protected static List<Track> parseTracks(Response response) {
		List<Track> tracks = new ArrayList<>();
		try {
			JSONArray result = ((JSONObject) response.getJSON()).getJSONArray("result");
			for (int i = 0; i < result.length(); i++) {
				JSONObject trackObject = (JSONObject) result.get(i);
				Track track = new Track();
				// The id is set only when its string form is not "null" (any case). getString
				// returns the text of a number, so an id of 12 passes the check and getInt then
				// stores 12.
				if (!trackObject.getString("id").equalsIgnoreCase("null")) {
					track.setId(trackObject.getInt("id"));
				}
				track.setAuthor(trackObject.getString("band"));
				track.setName(trackObject.getString("title"));
				track.setLyrics(trackObject.getString("lyric"));
				track.setSongUrl(trackObject.getString("songUrl"));
				track.setThumbUrl(trackObject.getString("thumbUrl"));
				// Same check for the owner: a "null" owner leaves the Track's owner unset.
				// Otherwise the value is read as a long.
				if (!trackObject.getString("ownerFbuid").equalsIgnoreCase("null")) {
					track.setOwnerId(trackObject.getLong("ownerFbuid"));
				}
				tracks.add(track);
			}
			return tracks;
		} catch (JSONException e) {
			Logger.e(e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Returns null after showing a toast when the body has an "error" object. Otherwise it returns
	 * the Track built from the "result" object.
	 */
	private Track parseAddTrackResponse(Response response) {
		Track track = new Track();
		try {
			JSONObject jsonObject = (JSONObject) response.getJSON();

			if (jsonObject.has("error")) {
				JSONObject errorObject = jsonObject.getJSONObject("error");
				Notifier.toast(getContext(), errorObject.getString("message")).show();
				track = null;
			} else {
				JSONObject trackObject = jsonObject.getJSONObject("result");
				track.setId(trackObject.getInt("id"));
				track.setAuthor(trackObject.getString("band"));
				track.setName(trackObject.getString("title"));
				track.setLyrics(trackObject.getString("lyric"));
				track.setSongUrl(trackObject.getString("songUrl"));
				track.setThumbUrl(trackObject.getString("thumbUrl"));
				if (!trackObject.getString("ownerFbuid").equalsIgnoreCase("null")) {
					track.setOwnerId(trackObject.getLong("ownerFbuid"));
				}
			}

			return track;
		} catch (JSONException e) {
			Logger.e(e);
			throw new RuntimeException(e);
		}
	}
}
