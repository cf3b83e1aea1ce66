/*
 * Tests the matches search and the profile flow: the compatibility loader, a results grid split
 * into three headed bands by match percentage, paging through the search-again button, the empty
 * state, a profile's shared songs and starting a chat from it. Grid data is read from the
 * MatchesGridAdapter inside the sticky-headers wrapper. The last test swaps the manager's API by
 * reflection for one that returns fixed percentages, so ordering and banding are checked without
 * the backend.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ViewSwitcher;

import com.tonicartos.widget.stickygridheaders.StickyGridHeadersBaseAdapterWrapper;
import com.tonicartos.widget.stickygridheaders.StickyGridHeadersGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.zenvevik.cokeconnections.api.UsersApi;
import net.zenvevik.cokeconnections.bl.UsersManager;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.activities.TrackListActivity;
import net.zenvevik.cokeconnections.ui.adapters.MatchesGridAdapter;
import net.zenvevik.cokeconnections.ui.fragments.ChatFragment;
import net.zenvevik.cokeconnections.ui.fragments.CompatibilityFragment;
import net.zenvevik.cokeconnections.ui.fragments.MatchesFragment;

import org.junit.Test;

public class MatchesTest extends HomeTestCase {

	private MatchesGridAdapter matches() {
		// The sticky-headers wrapper adds header and filler rows; unwrapping gives positions that
		// count matches only.
		StickyGridHeadersGridView grid = view(R.id.grid_matches);
		return (MatchesGridAdapter) ((StickyGridHeadersBaseAdapterWrapper) grid.getAdapter()).getWrappedAdapter();
	}

	@Test
	public void matchesShowInThreeBandsAndTheFooterLoadsTheNextPage() {
		launchHome(false);
		home.findViewById(R.id.btn_search).performClick();
		// Before idling: Robolectric plays the loader's 17 s animation out at once.
		home.getSupportFragmentManager().executePendingTransactions();
		ViewSwitcher loader = view(R.id.vs_compatibility);
		assertEquals(View.VISIBLE, loader.getVisibility());
		assertEquals(0, loader.getDisplayedChild());
		assertTrue(shown() instanceof MatchesFragment);
		// waitLater advances time so the loader's delay can pass.
		waitLater("the matches", () -> loader.getVisibility() == View.GONE);
		// Six seeded matches, two in each of the three bands.
		assertEquals(6, matches().getCount());

		// Mihai 1.0, Elena 0.8 | Andrei 0.6, Ioana 0.4 | Cristina 0.2, Radu 0.2
		assertEquals("Andrei", matches().getItem(2).getFirstName());
		for (int header = 0; header < 3; header++)
			assertEquals(2, matches().getCountForHeader(header));

		click(R.id.btn_search_again);
		// The next page holds a single match.
		waitFor("the next page", () -> matches().getCount() == 1);
		assertEquals("Vlad", matches().getItem(0).getFirstName());
	}

	@Test
	public void withNoMatchTheEmptyStateOpensTheTrackList() {
		// 100009 has no matches; home is launched directly with only the id stored, not through
		// signIn.
		System.setProperty("facebook.user", "100009");
		UserHelper.get(app).setFacebookId("100009");
		home = launch(HomeActivity.class, new Intent(app, HomeActivity.class).putExtra("beginSearch", true));
		assertTrue(shown() instanceof MatchesFragment);
		ViewSwitcher loader = view(R.id.vs_compatibility);
		// Child 1 of the loader switcher is the empty state, which must stay visible.
		waitLater("the empty state", () -> loader.getDisplayedChild() == 1 && loader.getVisibility() == View.VISIBLE);
		click(R.id.btn_add_others);
		assertEquals(TrackListActivity.class.getName(), nextStarted().getComponent().getClassName());
	}

	@Test
	public void profileShowsTheSharedSongsAndStartsAChat() {
		launchHome(true);
		waitFor("the matches", () -> matches().getCount() == 6);
		// Row 0 is the first header, row 1 its filler, row 2 Mihai.
		StickyGridHeadersGridView grid = view(R.id.grid_matches);
		grid.performItemClick(null, 2, 0);
		assertTrue(shown() instanceof CompatibilityFragment);
		View profile = home.findViewById(R.id.container);
		assertEquals("100% music compatibility", text(profile, R.id.tv_user_compatibility));
		assertEquals("0.5 km away", text(profile, R.id.tv_user_distance));
		ListView songs = view(R.id.lv_match_playlist);
		waitFor("the shared songs", () -> songs.getAdapter() != null);
		// Five songs are shared with 100002, shown quoted and with "by" before the author.
		assertEquals(5, songs.getAdapter().getCount());
		View row = songs.getAdapter().getView(0, null, songs);
		assertEquals("\"Paper Lanterns\"", text(row, R.id.tv_track_name));
		assertEquals("by 3 Miles North", text(row, R.id.tv_track_author));

		home.onBackPressed();
		assertTrue(shown() instanceof MatchesFragment);
		// Coming back rebuilds the grid, so it is awaited again before tapping the same position.
		waitFor("the matches", () -> matches().getCount() == 6);
		((StickyGridHeadersGridView) view(R.id.grid_matches)).performItemClick(null, 2, 0);
		idle();
		click(R.id.btn_start_chat);
		assertTrue(shown() instanceof ChatFragment);
		// Starting a chat prefills the message field with the default text.
		assertEquals(home.getString(R.string.message_default), text(profile, R.id.txt_message));
	}

	@Test
	public void aMatchWithNoLastNameShowsInTheGridProfileAndChat() {
		launchHome(false);
		User mihai = new User();
		mihai.setId("100002");
		mihai.setFirstName("Mihai");
		mihai.setLastName("");
		MatchesGridAdapter grid = new MatchesGridAdapter(home);
		grid.setMatches(Arrays.asList(mihai));
		// With an empty last name the grid shows a space and a dot, the profile header keeps a
		// trailing space, and the chat shows the grid's form.
		assertEquals("Mihai .", text(grid.getView(0, null, null), R.id.tv_user_name));
		home.showCompatibility(mihai);
		assertTrue(shown() instanceof CompatibilityFragment);
		View profile = home.findViewById(R.id.container);
		assertEquals("cu Mihai ", text(profile, R.id.tv_user_name));
		click(R.id.btn_start_chat);
		assertEquals("Mihai .", text(profile, R.id.tv_user_name));
	}

	@Test
	public void bandsAndHeaderCountsAgreeAtTheEdges() throws Exception {
		// Built on the application, with no screen, since only the manager's callbacks are
		// checked.
		UsersManager manager = new UsersManager(app);
		Field api = UsersManager.class.getDeclaredField("usersApi");
		api.setAccessible(true);
		api.set(manager, new UsersApi(app) {
			@Override
			public void getMatchingUsers(Callback<List<User>> callback) {
				List<User> users = new ArrayList<>();
				// Given in ascending order; the manager must return them descending, and 0.61 and
				// 0.6 must land in different bands, one match per band.
				for (float percentage : new float[] {0.2f, 0.6f, 0.61f}) {
					User user = new User();
					user.setMatchPercentage(percentage);
					users.add(user);
				}
				callback.onSuccess(users);
			}

			@Override
			public void getMoreMatchingUsers(int page, Callback<List<User>> callback) {
				// Paging returns the same list, so both paths go through the same ordering.
				getMatchingUsers(callback);
			}
		});
		final List<List<User>> answers = new ArrayList<>();
		UsersApi.Callback<List<User>> keep = new UsersApi.Callback<List<User>>() {
			@Override
			public void onSuccess(List<User> result) {
				answers.add(result);
			}
		};
		// The replaced API answers synchronously, so both answers are in before the loop.
		manager.findMatches(keep);
		manager.findMoreMatches(1, keep);

		for (List<User> ordered : answers) {
			assertEquals(0.61f, ordered.get(0).getMatchPercentage(), 0);
			assertEquals(0.6f, ordered.get(1).getMatchPercentage(), 0);
			assertEquals(0.2f, ordered.get(2).getMatchPercentage(), 0);
			MatchesGridAdapter adapter = new MatchesGridAdapter(app);
			adapter.setMatches(ordered);
			for (int header = 0; header < 3; header++)
				assertEquals(1, adapter.getCountForHeader(header));
		}
		// Without this, the loop would pass with no answers at all.
		assertEquals(2, answers.size());
	}
}
