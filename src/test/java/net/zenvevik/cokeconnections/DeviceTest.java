/*
 * Exercises behaviour tied to the device: a simulated location fix reaching the backend and the
 * distances shown for matches, failed requests with and without a network, and the screen names
 * given to the analytics tracker. A backend outage is faked by routing HTTPS through a local proxy
 * port that nothing answers, and restoreBackend clears it after each test so one failing test
 * cannot leave later ones offline. The started helper drains Robolectric's queue of started
 * intents, so each call sees only activities requested since the previous one.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.google.android.gms.analytics.Tracker;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.ui.CokeApplication;
import net.zenvevik.cokeconnections.ui.activities.ConnectionErrorActivity;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DeviceTest extends AppTestCase {

	/**
	 * The active network captured the first time online() runs, so it can be put back after being
	 * cleared.
	 */
	private NetworkInfo wifi;

	@After
	public void restoreBackend() {
		backendUp();
	}

	@Test
	public void lastFixIsSentAndMatchDistancesFollowIt() throws Exception {
		signIn();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(44.4378);
		fix.setLongitude(26.097);
		fix.setTime(System.currentTimeMillis());
		// Makes this the location manager's last known fix before home launches and reads it.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		HomeActivity home = launch(HomeActivity.class);
		// The backend's search for 100001 reports a distance of 0 only once the app has sent the
		// new coordinates.
		waitFor("the new place", () -> backend("Users::SearchMatchingUsers").contains("\"distance\":0"));
		home.showMatches();
		waitFor("Mihai's distance", () -> "0.0 km away".equals(distance(home.findViewById(R.id.container), "Mihai I.")));
	}

	@Test
	public void failedRequestOfflineOpensTheRetryScreen() {
		signIn();
		// Offline with the backend unreachable, the failed request must open the error screen
		// rather than toast.
		online(false);
		backendDown();
		launch(HomeActivity.class);
		waitFor("the error screen", () -> started(ConnectionErrorActivity.class));

		backendUp();
		// Robolectric only records the start request, so the error activity is launched here by
		// hand.
		ConnectionErrorActivity error = launch(ConnectionErrorActivity.class);
		ViewSwitcher switcher = (ViewSwitcher) error.findViewById(R.id.switcher_retry);
		// Retry switches to child 1 while it works; still offline, it falls back to child 0 and
		// does not start home, although the backend is reachable again.
		error.findViewById(R.id.btn_retry).performClick();
		assertEquals(1, switcher.getDisplayedChild());
		waitFor("the retry button back", () -> switcher.getDisplayedChild() == 0);
		assertFalse(started(HomeActivity.class));

		online(true);
		error.findViewById(R.id.btn_retry).performClick();
		waitFor("home", () -> started(HomeActivity.class));
	}

	@Test
	public void failedRequestOnlineToasts() {
		signIn();
		backendDown();
		launch(HomeActivity.class);
		// Online, the same failure toasts and does not start the error screen.
		waitFor("the toast", () -> ShadowToast.showedToast("An error occured"));
		assertFalse(started(ConnectionErrorActivity.class));
	}

	@Test
	public void eachScreenNameReachesTheTracker() {
		signIn();
		HomeActivity home = launch(HomeActivity.class);
		Tracker tracker = ((CokeApplication) app).getAppTracker();
		// "&cd" is the tracker's screen name field; drawer toggles set it at once, while fragment
		// changes need idle() before it updates.
		assertEquals("Home", tracker.get("&cd"));
		home.toggleMessages();
		assertEquals("ChatList", tracker.get("&cd"));
		home.toggleNavigation();
		assertEquals("Menu", tracker.get("&cd"));
		home.goToMyPlaylist();
		idle();
		assertEquals("MyPlaylist", tracker.get("&cd"));
		home.showMatches();
		idle();
		assertEquals("SearchResults", tracker.get("&cd"));
	}

	private void online(boolean online) {
		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Captured only while still set, because after online(false) the manager reports no active
		// network.
		if (wifi == null)
			wifi = manager.getActiveNetworkInfo();
		shadowOf(manager).setActiveNetworkInfo(online ? wifi : null);
	}

	/**
	 * Sends the app's requests through a proxy that nobody answers, as if the backend were down.
	 */
	private static void backendDown() {
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "9");
	}

	private static void backendUp() {
		// Only the host is cleared; the JDK uses the HTTPS proxy only when a host is set, so the
		// port left behind has no effect.
		System.clearProperty("https.proxyHost");
	}

	/**
	 * Whether the app asked to start that activity since the last look.
	 */
	private boolean started(Class<?> type) {
		boolean found = false;
		// Reads until the queue is empty, so matching and unrelated intents alike are consumed and
		// will not be seen by a later call.
		for (Intent next; (next = nextStarted()) != null; )
			found |= next.getComponent().getClassName().equals(type.getName());
		return found;
	}

	/**
	 * The distance shown in the row of the match with that name, or null.
	 */
	private static String distance(View view, String name) {
		// Children are searched before the group itself so the innermost view holding both text
		// views answers; findViewById on an outer group would otherwise return the first row's
		// label.
		if (!(view instanceof ViewGroup))
			return null;
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++) {
			String distance = distance(group.getChildAt(i), name);
			if (distance != null)
				return distance;
		}
		TextView label = (TextView) group.findViewById(R.id.tv_user_name);
		TextView distance = (TextView) group.findViewById(R.id.tv_user_distance);
		return label != null && distance != null && name.equals(label.getText().toString())
				? distance.getText().toString() : null;
	}

	/**
	 * Posts with 100001's id fixed and returns the raw response body; the "\\A" delimiter makes
	 * Scanner read the whole stream as one token, and every failure becomes an AssertionError so
	 * it can be called inside waitFor lambdas.
	 */
	private static String backend(String func) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BaseCokeApi.BASE_URL).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("func=" + URLEncoder.encode(func, "UTF-8") + "&param="
						+ URLEncoder.encode("{\"fbuid\":\"" + ANA + "\"}", "UTF-8")).getBytes("UTF-8"));
			}
			try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
				return in.useDelimiter("\\A").next();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
