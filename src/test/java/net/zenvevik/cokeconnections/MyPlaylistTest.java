/*
 * Drives the signed-in home screen through its action-bar menu to the playlist fragment, then
 * checks the tracks it lists and its two buttons. It also checks that each button leaves the
 * playlist: one swaps back to the home fragment, and the other starts the track list activity. The
 * home field holds the launched activity so that shown and openPlaylist can look up whichever
 * fragment currently sits in the container.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.Button;
import android.widget.GridView;

import java.time.Duration;

import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.activities.TrackListActivity;
import net.zenvevik.cokeconnections.ui.fragments.HomeFragment;
import net.zenvevik.cokeconnections.ui.fragments.MyPlaylistFragment;

import org.junit.Test;

public class MyPlaylistTest extends AppTestCase {

	private HomeActivity home;

	private Fragment shown() {
		return home.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	/**
	 * Opens the menu before pressing the playlist entry, then idles the main looper so the
	 * fragment transaction commits before the container is checked. Answers the new fragment's
	 * track grid.
	 */
	private GridView openPlaylist() {
		home.findViewById(R.id.btn_ab_menu).performClick();
		home.findViewById(R.id.btn_playlist).performClick();
		idle();
		assertTrue(shown() instanceof MyPlaylistFragment);
		return (GridView) shown().getView().findViewById(R.id.grid_tracks);
	}

	@Test
	public void myPlaylistShowsTheSelectedSongsWithHomeAndModify() {
		signIn();
		home = launch(HomeActivity.class);
		GridView grid = openPlaylist();
		waitFor("the playlist", () -> grid.getCount() > 0);
		String names = "";
		for (int i = 0; i < grid.getCount(); i++)
			names += ((Track) grid.getItemAtPosition(i)).getName() + ",";
		assertEquals("Paper Lanterns,Harbour Lights,Salt in the Air,Last Car Home,Golden Hour,", names);
		Button btnHome = (Button) shown().getView().findViewById(R.id.btn_save_playlist);
		assertEquals("Home", btnHome.getText().toString());
		Button modify = (Button) shown().getView().findViewById(R.id.btn_add_track);
		assertEquals("Modify", modify.getText().toString());

		btnHome.performClick();
		idle();
		assertTrue(shown() instanceof HomeFragment);

		openPlaylist();
		// Drains intents queued by the earlier launches, so that the next nextStarted returns only
		// the one the Modify click starts.
		while (nextStarted() != null) // earlier starts
			;
		((Button) shown().getView().findViewById(R.id.btn_add_track)).performClick();
		Intent edit = nextStarted();
		assertEquals(TrackListActivity.class.getName(), edit.getComponent().getClassName());
		// After Modify starts the track list, half a second of main-looper time lets pending work
		// run, and the container must then show the home fragment again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertTrue(shown() instanceof HomeFragment);
	}
}
