/*
 * Drives the chat screen of a signed-in home activity against the seeded backend: opening a chat
 * from the drawer list, sending and receiving messages through the app's poll, and blocking and
 * unblocking partners. Helpers tap list rows, press the newest alert dialog's positive button and
 * read message text from the list's wrapped adapter. Direct backend calls from the base class play
 * the other phone's side. Each test starts from launchHome, which returns only once the unread
 * badge is showing.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import net.zenvevik.cokeconnections.models.OpenChat;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.cokeconnections.ui.fragments.ChatFragment;
import net.zenvevik.cokeconnections.ui.fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ChatTest extends HomeTestCase {

	/**
	 * Start of a BlockUser parameter with 100001 as the blocker; callers append the blocked id
	 * plus a closing quote and brace, so appending 100003"} gives a whole JSON object.
	 */
	private static final String ANA_AND = "{\"fbuid\":\"100001\",\"fbuidBlocked\":\"";

	private ListView chats() {
		return (ListView) home.findViewById(R.id.list_chats);
	}

	/** Opens the chats drawer and taps row n of its list. */
	private void tapChat(int n) {
		// The drawer must be open and settled by drawers() before its rows respond; the row view
		// is built from the adapter because performItemClick takes a view.
		click(R.id.btn_ab_messages);
		drawers();
		ListView list = chats();
		list.performItemClick(list.getAdapter().getView(n, null, list), n, 0);
	}

	private static void confirm() {
		// Acts on whichever alert dialog was shown last, so it must follow the click that opened
		// the dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String message(Adapter rows, int n) {
		return text(rows.getView(n, null, null), R.id.tv_message);
	}

	@Test
	public void chatLoadsSendsReceivesAndBlocks() throws Exception {
		launchHome(false);
		tapChat(0);
		assertTrue(shown() instanceof ChatFragment);
		ListView list = view(R.id.list_messages);
		// The list adds header views, so counts and positions are read from the wrapped adapter,
		// which holds only messages.
		Adapter rows = ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		// The seeded chat between 100001 and 100002 holds three earlier messages, with the newest
		// at position 2.
		waitFor("the earlier messages", () -> rows.getCount() == 3);
		assertTrue(message(rows, 2).startsWith("Going to the concert on Friday?"));

		((TextView) view(R.id.txt_message)).setText("See you there");
		click(R.id.btn_send);
		// The sent row appears at once at position 3, marked pending until the poll brings back
		// the stored copy.
		assertTrue(message(rows, 3).endsWith("pending"));
		waitFor("the poll to bring it back", () -> !message(rows, 3).endsWith("pending"));
		assertTrue(message(rows, 3).startsWith("See you there"));

		// Plays 100002 writing to 100001; later(5000) lets the app's poll timer run so the reply
		// arrives as the fifth row.
		backend("Chat::SendMessage", "{\"fbuid1\":\"100002\",\"fbuid2\":\"100001\",\"message\":\"Great!\"}");
		later(5000);
		waitFor("the reply", () -> rows.getCount() == 5);
		assertTrue(message(rows, 4).startsWith("Great!"));

		// Blocking asks for confirmation and then returns home; afterwards the backend lists
		// 100002 as blocked by 100001 and the chat list reloads with one row.
		click(R.id.btn_ignore);
		confirm();
		waitFor("home", () -> shown() instanceof HomeFragment);
		assertEquals("[{\"fbuid\":\"100002\"}]", backend("Chat::GetBlockedUsers", "{\"fbuid\":\"100001\"}").toString());
		waitFor("the chats to reload", () -> chats().getAdapter().getCount() == 1);
	}

	@Test
	public void aFailedCheckOrSendKeepsThePollGoing() {
		launchHome(false);
		User mihai = new User();
		mihai.setId("100099"); // unknown to the backend, so its requests fail
		mihai.setFirstName("Mihai");
		mihai.setLastName("Ionescu");
		home.openChat(mihai, false);
		assertTrue(shown() instanceof ChatFragment);
		Adapter rows = ((HeaderViewListAdapter) ((ListView) view(R.id.list_messages)).getAdapter()).getWrappedAdapter();
		// Once the first check has failed, switching to a known id lets a later check succeed;
		// waitLater advances time 100 ms per round so the poll timer keeps firing.
		mihai.setId("100002");
		waitLater("the check after the failed one", () -> rows.getCount() == 3);

		// With the unknown id the send fails, yet the row is added at once (4 rows); after
		// switching back, the next check replaces the list with the backend's 3 messages.
		mihai.setId("100099");
		((TextView) view(R.id.txt_message)).setText("See you there");
		click(R.id.btn_send);
		assertEquals(4, rows.getCount());
		mihai.setId("100002");
		waitLater("the check after the failed send", () -> rows.getCount() == 3);
	}

	@Test
	public void chatListClearsTheCountOpensTheChatAndUnblocks() throws Exception {
		// Blocking 100003 before launch hides that chat from the friends list, leaving one row for
		// 100002 with 2 unread.
		backend("Chat::BlockUser", ANA_AND + "100003\"}");
		launchHome(false);
		View mihai = chats().getAdapter().getView(0, null, chats());
		assertEquals("Mihai I.", text(mihai, R.id.tv_user_name));
		assertEquals("2", text(mihai, R.id.tv_unread_messages));
		assertEquals(1, chats().getAdapter().getCount());

		// Tapping clears that row's unread count locally, hides the badge since the total is now
		// zero, and closes the right drawer.
		tapChat(0);
		assertEquals(0, ((OpenChat) chats().getAdapter().getItem(0)).getUnreadMessages());
		assertEquals(View.GONE, badge().getVisibility());
		assertTrue(shown() instanceof ChatFragment);
		assertFalse(drawers().isDrawerOpen(Gravity.RIGHT));

		// The blocked tab lists 100003; confirming an unblock empties both the tab and the
		// backend's list, and the friends tab then shows two chats.
		click(R.id.btn_blocked);
		assertEquals("Elena D.", text(chats().getAdapter().getView(0, null, chats()), R.id.tv_user_name));
		chats().performItemClick(null, 0, 0);
		confirm();
		waitFor("the blocked list to empty", () -> chats().getAdapter().getCount() == 0);
		assertEquals("[]", backend("Chat::GetBlockedUsers", "{\"fbuid\":\"100001\"}").toString());
		click(R.id.btn_friends);
		waitFor("Elena's chat", () -> chats().getAdapter().getCount() == 2);
	}
}
