/*
 * Follows the sign-in screen, with the signed-in user taken from the facebook.user property that
 * the base class sets to 100001. A successful sign-in stores the token, finishes the login screen
 * and requests the track list with showLogin set, where the name and a catalogue of 20 tracks
 * load. With the property cleared, sign-in is refused: a toast shows, nothing is stored and no
 * activity starts.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.ui.activities.LoginActivity;
import net.zenvevik.cokeconnections.ui.activities.TrackListActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

	@Test
	public void loginOpensTheTrackListWithTheCatalogue() {
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.btn_login).performClick();

		// Login finishes itself once it has requested the track list; the recorded intent is then
		// launched by hand so its extras reach the new activity.
		waitFor("the track list", () -> login.isFinishing());
		Intent next = nextStarted();
		assertEquals(TrackListActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("showLogin", false));
		assertEquals("token-" + ANA, UserHelper.get(app).getFacebookToken());

		TrackListActivity tracks = launch(TrackListActivity.class, next);
		GridView grid = (GridView) tracks.findViewById(R.id.grid_tracks);
		waitFor("the library", () -> grid.getAdapter().getCount() == 20);
		assertEquals("Ana Popescu", ((TextView) tracks.findViewById(R.id.tv_user_name)).getText().toString());
		assertEquals("Paper Lanterns", ((Track) grid.getAdapter().getItem(0)).getName());
	}

	@Test
	public void refusedFacebookSignInToastsAndKeepsNoId() {
		// Clearing the property makes the sign-in fail, so nothing may be stored and no start may
		// be requested.
		System.clearProperty("facebook.user");
		LoginActivity login = launch(LoginActivity.class);
		login.findViewById(R.id.btn_login).performClick();

		waitFor("the toast", () -> ShadowToast.showedToast("Facebook failed to connect"));
		assertNull(UserHelper.get(app).getFacebookId());
		assertNull(UserHelper.get(app).getFacebookToken());
		assertNull(nextStarted());
	}
}
