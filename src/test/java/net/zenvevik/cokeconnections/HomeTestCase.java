package net.zenvevik.cokeconnections;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.TextView;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;

import org.json.JSONObject;

/**
 * Ana signed in on the home screen, with what its tests share.
 */
public abstract class HomeTestCase extends AppTestCase {

	protected HomeActivity home;

	/**
	 * Opens the launcher signed in, after the first save with "beginSearch" if search, and waits
	 * for the first open chats (Mihai's 2 unread).
	 */
	protected HomeActivity launchHome(boolean search) {
		signIn();
		Intent intent = new Intent(app, HomeActivity.class);
		// beginSearch is added only when search is true.
		home = launch(HomeActivity.class, search ? intent.putExtra("beginSearch", true) : intent);
		// The badge turns visible only once open chats with unread messages have loaded, so this
		// waits for the first answer.
		waitFor("the open chats", () -> badge().getVisibility() == View.VISIBLE);
		return home;
	}

	protected TextView badge() {
		return (TextView) home.getSupportActionBar().getCustomView().findViewById(R.id.tv_unread_messages);
	}

	/** The fragment in the container. */
	protected Fragment shown() {
		// Idles first so pending fragment transactions are applied.
		idle();
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	@SuppressWarnings("unchecked")
	protected <V extends View> V view(int id) {
		return (V) home.findViewById(R.id.container).findViewById(id);
	}

	protected void click(int id) {
		home.findViewById(id).performClick();
		idle();
	}

	protected static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Lets the app's timers run as that much time passes. */
	protected static void later(long millis) {
		// Unlike idle(), advances the looper clock and runs the delayed posts that come due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits as time passes, for answers that the app shows after a delay. */
	protected static void waitLater(String what, BooleanSupplier condition) {
		waitFor(what, () -> {
			// Each check moves the clock 100 ms, so delayed posts come due while real time passes
			// for background answers.
			later(100);
			return condition.getAsBoolean();
		});
	}

	/** Lets the drawers slide to their end, as drawing the screen would. */
	protected DrawerLayout drawers() {
		// A second of looper time ends the slide, and computeScroll settles the drawer at its
		// final position.
		later(1000);
		DrawerLayout drawers = (DrawerLayout) home.findViewById(R.id.drawer_layout);
		drawers.computeScroll();
		idle();
		return drawers;
	}

	/** Calls the backend directly, as another user's phone would, and returns the result. */
	protected static Object backend(String func, String param) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(BaseCokeApi.BASE_URL).openConnection();
		c.setDoOutput(true);
		try (OutputStream out = c.getOutputStream()) {
			// func goes unencoded, so the names passed here must hold no & or =.
			out.write(("func=" + func + "&param=" + URLEncoder.encode(param, "UTF-8")).getBytes("UTF-8"));
		}
		// Returns only the "result" field; a reply without one throws JSONException.
		return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).get("result");
	}
}
