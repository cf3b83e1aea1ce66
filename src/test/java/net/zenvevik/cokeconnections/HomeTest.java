/*
 * Covers the home screen's action bar and drawers: the unread badge and its refreshes, navigation
 * between fragments and to the campaign address, logout, and open chats whose user is unknown.
 * Each test signs in through launchHome, which waits for the seeded total of 2 unread. Server data
 * is then changed by direct backend calls and brought in either by advancing time to the app's 15
 * s refresh or by calling refreshChats.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.ui.activities.LoginActivity;
import net.zenvevik.cokeconnections.ui.fragments.HomeFragment;
import net.zenvevik.cokeconnections.ui.fragments.MyPlaylistFragment;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class HomeTest extends HomeTestCase {

	/**
	 * A message from 100003 to 100001, which adds one unread to the seeded 2, so the badge should
	 * read 3.
	 */
	private static final String ELENA_WRITES = "{\"fbuid1\":\"100003\",\"fbuid2\":\"100001\",\"message\":\"Hi again\"}";

	@Test
	public void homeTogglesTheDrawersAndRefreshesTheBadge() throws Exception {
		launchHome(false);
		assertTrue(shown() instanceof HomeFragment);
		assertEquals("2", badge().getText().toString());
		backend("Chat::SendMessage", ELENA_WRITES);
		// No manual refresh here: only advancing the main looper 15 s can fire the app's periodic
		// refresh.
		later(15000);
		waitFor("the refresh 15 s on", () -> badge().getText().toString().equals("3"));

		click(R.id.btn_ab_menu);
		DrawerLayout drawers = drawers();
		assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
		// Opening either drawer closes the other; drawers() lets each slide settle before it is
		// checked.
		click(R.id.btn_ab_messages);
		drawers();
		assertTrue(drawers.isDrawerOpen(Gravity.RIGHT));
		assertFalse(drawers.isDrawerOpen(Gravity.LEFT));
		click(R.id.btn_ab_menu);
		drawers();
		assertTrue(drawers.isDrawerOpen(Gravity.LEFT));
		assertFalse(drawers.isDrawerOpen(Gravity.RIGHT));
	}

	@Test
	public void navigationLeadsToEachScreen() {
		launchHome(false);
		click(R.id.btn_ab_menu);
		// The menu's messages label carries the same total as the badge.
		assertEquals("Mesaje(2)", text(home.findViewById(R.id.navigation_drawer), R.id.btn_messages));

		click(R.id.btn_playlist);
		assertTrue(shown() instanceof MyPlaylistFragment);
		click(R.id.btn_home);
		assertTrue(shown() instanceof HomeFragment);
		click(R.id.btn_messages);
		assertTrue(drawers().isDrawerOpen(Gravity.RIGHT));
		click(R.id.btn_hashtag);
		Intent link = nextStarted();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("http://campaign.example", link.getDataString());
	}

	@Test
	public void logoutClearsTheSignInDeletesThePushTokenAndOpensLogin() throws Exception {
		launchHome(false);
		String popup = "{\"fbuids\":[\"" + ANA + "\"]}";
		// The app saves a push token after launch; waiting for its log line lets the popup test
		// find exactly one registered token for 100001.
		waitFor("the push token saved", () -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Push token saved")));
		assertEquals(1, ((JSONArray) backend("Push::TestPushPopup", popup)).length());
		click(R.id.btn_logout);

		// Logout clears the stored id and token at once, finishes home and starts login; the
		// backend deletion answers later, so the second popup check waits for its log line.
		assertNull(UserHelper.get(app).getFacebookId());
		assertNull(UserHelper.get(app).getFacebookToken());
		assertTrue(home.isFinishing());
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		waitFor("Push::DeletePushToken's answer",
				() -> ShadowLog.getLogs().stream().anyMatch(log -> log.msg.equals("Token deleted")));
		assertEquals(0, ((JSONArray) backend("Push::TestPushPopup", popup)).length());
	}

	@Test
	public void badgeSumsTheUnreadCountsAndHidesAtZero() throws Exception {
		launchHome(false);
		backend("Chat::SendMessage", ELENA_WRITES);
		home.refreshChats();
		waitFor("Elena's unread message", () -> badge().getText().toString().equals("3"));
		assertEquals(View.VISIBLE, badge().getVisibility());

		// Fetching each partner's messages as 100001 makes the refreshed total 0, at which point
		// the badge hides and reloadUnreadLabel returns 0.
		for (String partner : new String[] {"100002", "100003"})
			backend("Chat::GetChatMessages", "{\"fbuid1\":\"100001\",\"fbuid2\":\"" + partner + "\"}");
		home.refreshChats();
		waitFor("the badge to hide", () -> badge().getVisibility() == View.GONE);
		assertEquals(0, home.reloadUnreadLabel());
	}

	@Test
	public void openChatsWhoseUserIsNotFoundAreDropped() throws Exception {
		launchHome(false);
		// A chat with 5 unread from a user the backend no longer knows.
		addChatWithNoUser(home, 5);
		backend("Chat::SendMessage", ELENA_WRITES);
		home.refreshChats();

		// The injected chat's 5 unread are left out of the sum (3, not 8) and its row is dropped,
		// leaving 2 chats.
		waitFor("the refresh", () -> !badge().getText().toString().equals("2"));
		assertEquals("3", badge().getText().toString());
		assertEquals(2, ((ListView) home.findViewById(R.id.list_chats)).getAdapter().getCount());
	}
}
