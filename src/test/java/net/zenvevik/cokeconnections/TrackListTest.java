/*
 * Tests the track list screen: picking songs and saving the playlist, and adding a song through
 * the add dialog. It also covers how the grid adapter sorts and sections tracks, and
 * TracksManager's load and save calls against the backend. openList signs in and waits until the
 * 20 library tracks fill the grid; the list and grid fields then serve shown and addSong.
 * savedPlaylist asks the backend directly which playlist it stored for the ANA user.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import de.greenrobot.event.EventBus;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.bl.TracksManager;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.Track;
import net.zenvevik.cokeconnections.models.events.AddTrackEvent;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.activities.TrackListActivity;
import net.zenvevik.cokeconnections.ui.adapters.TrackGridAdapter;
import net.zenvevik.cokeconnections.ui.dialogs.AddTrackConfirmationDialog;
import net.zenvevik.cokeconnections.ui.dialogs.AddTrackDialog;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class TrackListTest extends AppTestCase {

	private TrackListActivity list;
	private GridView grid;

	private void openList() {
		signIn();
		list = launch(TrackListActivity.class);
		grid = (GridView) list.findViewById(R.id.grid_tracks);
		waitFor("the library", () -> grid.getCount() == 20);
	}

	private boolean shown(int id) {
		return list.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * Fills and submits the add dialog, then waits until the latest dialog is the confirmation.
	 * Both the list layout and the dialog have a btn_add_track, so which view each lookup starts
	 * from matters.
	 */
	private Dialog addSong(String artist, String title) {
		list.findViewById(R.id.btn_add_track).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((TextView) dialog.findViewById(R.id.et_artist)).setText(artist);
		((TextView) dialog.findViewById(R.id.et_track)).setText(title);
		dialog.findViewById(R.id.btn_add_track).performClick();
		waitFor("the answer", () -> ShadowDialog.getLatestDialog() instanceof AddTrackConfirmationDialog);
		return ShadowDialog.getLatestDialog();
	}

	private static String status(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.et_add_track_status)).getText().toString();
	}

	@Test
	public void choosingAndSavingCountsDownToMatchesOnFirstUseOnly() {
		openList();
		assertTrue(shown(R.id.btn_save_playlist));
		for (int i = 0; i < 5; i++) // 3 Miles North .. Copper Hills: Ana's playlist 1-5
			grid.performItemClick(null, i, 0);
		// Clicks toggle selection. The five playlist songs start selected, so these clicks clear
		// them, and with nothing chosen only the deactivated save button shows.
		assertFalse(shown(R.id.btn_save_playlist));
		assertTrue(shown(R.id.btn_save_playlist_deactivated));
		grid.performItemClick(null, 5, 0); // Delta Nine, song 6
		assertTrue(shown(R.id.btn_save_playlist));
		assertFalse(shown(R.id.btn_save_playlist_deactivated));

		list.findViewById(R.id.btn_save_playlist).performClick();
		// The first save shows the countdown and has already stored [6], but starts nothing until
		// three seconds of looper time pass. Then HomeActivity starts with beginSearch, and the
		// list finishes.
		waitFor("the countdown", () -> shown(R.id.splash_screen));
		assertEquals("Pregateste-te (3)", ((TextView) list.findViewById(R.id.tv_get_ready)).getText().toString());
		assertEquals("[6]", savedPlaylist());
		assertNull(nextStarted());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent home = nextStarted();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("beginSearch", false));
		assertTrue(list.isFinishing());

		// Opened a second time, the same save goes straight home with no beginSearch extra and no
		// countdown.
		openList();
		list.findViewById(R.id.btn_save_playlist).performClick();
		waitFor("home", () -> list.isFinishing());
		home = nextStarted();
		assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
		assertFalse(home.hasExtra("beginSearch"));
		assertFalse(shown(R.id.splash_screen));
	}

	@Test
	public void addedSongComesBackSelectedWithTheSuccessDialog() {
		openList();
		Dialog done = addSong("Sia", "Chandelier");
		assertEquals(list.getString(R.string.add_track_succeeded), status(done));
		assertEquals(21, grid.getCount());
		// The grid stays sorted by author, so the new track lands at 19 of 21 rather than last; it
		// gets id 21 and arrives selected.
		Track added = (Track) grid.getItemAtPosition(19); // between Quiet Meridian and Velvet Foxes
		assertEquals("Chandelier", added.getName());
		assertEquals(21, added.getId());
		assertTrue(added.isSelected());
		// Clearing the five playlist songs leaves only the new one chosen, so the stored playlist
		// becomes [21].
		for (int i = 0; i < 5; i++)
			grid.performItemClick(null, i, 0);
		assertTrue(shown(R.id.btn_save_playlist));
		list.findViewById(R.id.btn_save_playlist).performClick();
		waitFor("the save", () -> shown(R.id.splash_screen));
		assertEquals("[21]", savedPlaylist());
	}

	@Test
	public void songAddedBeforeTheListOpensIsAddedWhileTheLibraryLoads() {
		signIn();
		// A sticky event stays on the bus, so the activity still receives it when it registers
		// after this post.
		EventBus.getDefault().postSticky(new AddTrackEvent(new Track("Chandelier", "Sia", "")));
		list = launch(TrackListActivity.class);
		grid = (GridView) list.findViewById(R.id.grid_tracks);
		waitFor("the library and the answer",
				() -> grid.getCount() > 0 && ShadowDialog.getLatestDialog() instanceof AddTrackConfirmationDialog);
		assertEquals(list.getString(R.string.add_track_succeeded), status(ShadowDialog.getLatestDialog()));
	}

	@Test
	public void failedSaveReachesTheCaller() {
		UserHelper.get(app).setFacebookId("100099"); // unknown to the backend
		boolean[] failed = new boolean[1];
		// onSuccess does nothing, so only the error path ends the wait.
		new TracksManager(app).savePlaylist(new ArrayList<Track>(), new BaseCokeApi.Callback<Void>() {
			@Override
			public void onSuccess(Void v) {
			}

			@Override
			public void onError() {
				failed[0] = true;
			}
		});
		waitFor("the failure", () -> failed[0]);
	}

	@Test
	public void songAlreadyInTheLibraryToastsTheServerMessage() {
		openList();
		// This entry differs only in letter case from a library entry, and the backend still
		// refuses it. The dialog shows the failure text, the server's message is toasted, and the
		// grid keeps 20 tracks.
		Dialog failed = addSong("amber coast", "HARBOUR LIGHTS");
		assertEquals(list.getString(R.string.add_track_failed), status(failed));
		assertEquals("This song is already in the library", ShadowToast.getTextOfLatestToast());
		assertEquals(20, grid.getCount());
		assertTrue(shown(R.id.btn_save_playlist));
	}

	@Test
	public void addButtonNeedsBothFields() {
		AddTrackDialog dialog = new AddTrackDialog(app);
		dialog.show();
		TextView artist = (TextView) dialog.findViewById(R.id.et_artist);
		TextView title = (TextView) dialog.findViewById(R.id.et_track);
		View add = dialog.findViewById(R.id.btn_add_track);
		View disabled = dialog.findViewById(R.id.btn_add_track_deactivated);
		// Each row is artist, title and whether adding is allowed. The rows flip back and forth,
		// so the two buttons must follow every text change and always show opposite states.
		Object[][] steps = { { "", "", false }, { "Sia", "", false }, { "Sia", "Alive", true }, { "", "Alive", false },
				{ "Sia", "Alive", true }, { "Sia", "", false } };
		for (Object[] step : steps) {
			artist.setText((String) step[0]);
			title.setText((String) step[1]);
			assertEquals(Arrays.toString(step), step[2], add.getVisibility() == View.VISIBLE);
			assertEquals(Arrays.toString(step), step[2], disabled.getVisibility() != View.VISIBLE);
		}
	}

	@Test
	public void playlistIdsMarkLibrarySongsSelected() {
		signIn();
		List<Integer> selected = new ArrayList<>();
		new TracksManager(app).loadTracks(new BaseCokeApi.Callback<List<Track>>() {
			@Override
			public void onSuccess(List<Track> tracks) {
				for (Track t : tracks)
					if (t.isSelected())
						selected.add(t.getId());
				// The negated count is appended after the selected ids, so the list becomes
				// non-empty only once onSuccess has run, and it also carries the track count.
				selected.add(-tracks.size());
			}
		});
		waitFor("the tracks", () -> !selected.isEmpty());
		assertEquals(Arrays.asList(1, 2, 3, 4, 5, -20), selected);
	}

	@Test
	public void gridSortsByAuthorThenTitleIgnoringCaseWithDigitsUnderHash() {
		TrackGridAdapter adapter = new TrackGridAdapter(app);
		// Track takes the name first and the author second.
		adapter.addTracks(Arrays.asList(new Track("b", "zed", ""), new Track("x", "9 Lives", ""),
				new Track("Beta", "abba", ""), new Track("alpha", "ABBA", ""), new Track("y", "3 Doors", "")));
		String order = "";
		for (int i = 0; i < adapter.getCount(); i++)
			order += adapter.getItem(i).getAuthor() + "/" + adapter.getItem(i).getName() + " ";
		// Authors compare ignoring case, and titles break ties (alpha before Beta). Authors
		// starting with a digit fall under the # section, and sections A and Z begin at positions
		// 2 and 4.
		assertEquals("3 Doors/y 9 Lives/x ABBA/alpha abba/Beta zed/b ", order);
		assertEquals("[#, A, Z]", Arrays.toString(adapter.getSections()));
		assertEquals(0, adapter.getPositionForSection(0));
		assertEquals(2, adapter.getPositionForSection(1));
		assertEquals(4, adapter.getPositionForSection(2));
	}

	/** Ana's playlist as the backend replacement holds it. */
	private static String savedPlaylist() {
		// Posts func and a URL-encoded JSON param as a form body and returns the result field as
		// JSON text. Any failure fails the test.
		String func = "Playlist::GetPlaylist", param = "{\"fbuid\":\"" + ANA + "\"}";
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(BaseCokeApi.BASE_URL).openConnection();
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(("func=" + func + "&param=" + URLEncoder.encode(param, "UTF-8")).getBytes("UTF-8"));
			}
			try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
				// The \A delimiter makes next() return the whole stream as one token.
				return new JSONObject(in.useDelimiter("\\A").next()).get("result").toString();
			}
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}
}
