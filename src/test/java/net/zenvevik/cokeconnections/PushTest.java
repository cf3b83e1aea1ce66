/*
 * Exercises push messaging: registration with the push service at sign-in, how an incoming message
 * becomes a notification and what its text says, and how HomeActivity reacts to the message's aps
 * and extra extras. Depending on the message, it opens the chat drawer, a chat fragment or a popup
 * dialog. Messages enter through the ordered broadcast GCM delivers, and the started
 * GcmIntentService is then run by hand. Log lines, the shadow notification manager and the latest
 * shadow dialog are read back as evidence.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.LoginApi;
import net.zenvevik.cokeconnections.gcm.GcmHelper;
import net.zenvevik.cokeconnections.gcm.GcmIntentService;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.fragments.ChatFragment;
import net.zenvevik.cokeconnections.ui.fragments.HomeFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class PushTest extends AppTestCase {

	/**
	 * Extra payload of a chat push; opening it must show the chat of the user with this fbuid.
	 */
	private static final String CHAT = "{\"type\":\"chat\",\"fbuid\":\"100002\"}";

	@Test
	public void signInRegistersOnceAndTheBackendHoldsTheToken() {
		signIn();
		HomeActivity home = launch(HomeActivity.class);
		// saves() counts the log line written once the backend stores the token.
		waitFor("the token saved", () -> saves() == 1);
		String id = new GcmHelper(home).getRegistrationId(app);
		assertTrue(id.startsWith("gcm-"));

		// A second launch saves the token again but must reuse the stored registration id rather
		// than register anew.
		launch(HomeActivity.class);
		waitFor("the token saved again", () -> saves() == 2);
		assertEquals(id, new GcmHelper(home).getRegistrationId(app));

		String[] answer = new String[1];
		new LoginApi(home).testPush(id, new BaseCokeApi.Callback<String>() {
			@Override
			public void onSuccess(String result) {
				answer[0] = result;
			}
		});
		waitFor("the test popup", () -> answer[0] != null);
		// The test push answer echoes the ANA user together with the token just stored.
		assertEquals("{\"result\":[{\"fbuid\":\"" + ANA + "\",\"token\":\"" + id + "\"}]}", answer[0]);
	}

	@Test
	public void chatPushNotifiesAndOpensTheChat() throws Exception {
		signIn();
		Notification n = push("{\"alert\":{\"body\":\"Mihai: salut\"}}", CHAT);
		assertEquals("Mihai: salut", text(n));
		// The latest wake lock must be released once the message is handled.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

		// Sending the content intent starts HomeActivity; nextStarted picks up that intent so
		// launch builds the activity with its extras.
		n.contentIntent.send();
		HomeActivity home = launch(HomeActivity.class, nextStarted());
		assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));
		waitFor("the chat", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
		idle();
		TextView name = (TextView) home.findViewById(R.id.container).findViewById(R.id.tv_user_name);
		assertEquals("Mihai I.", name.getText().toString());
	}

	@Test
	public void chatPushPassesOverAChatWithNoUser() throws Exception {
		signIn();
		HomeActivity home = launch(HomeActivity.class);
		// With a chat lacking a user already added, resuming with chat extras must still reach the
		// ChatFragment.
		addChatWithNoUser(home, 0);
		// Replacing the intent and cycling pause and resume makes the running activity handle the
		// push extras without a new launch.
		home.setIntent(new Intent(app, HomeActivity.class).putExtra("aps", "{}").putExtra("extra", CHAT));
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
		waitFor("the chat", () -> home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof ChatFragment);
	}

	@Test
	public void notificationTextFollowsTheMessage() {
		// Cases in order: a popup shows its title, or else its type; a chat gets a fixed text
		// whatever the alert says. An unknown type, an unparsable extra or a missing extra falls
		// back to the bundle's toString, matched by pattern.
		assertEquals("Concert", text(push("{}", "{\"type\":\"popup\",\"title\":\"Concert\"}")));
		assertEquals("popup", text(push("{}", "{\"type\":\"popup\"}")));
		assertEquals("Ai un mesaj nou!", text(push("{\"alert\":\"Salut\"}", CHAT)));
		assertTrue(text(push("{}", "{\"type\":\"other\"}")).matches("Bundle\\[.*other.*"));
		assertTrue(text(push("{}", "not json")).matches("Bundle\\[.*not json.*"));
		assertTrue(text(push("{}", null)).matches("Bundle\\[.*aps=\\{}.*"));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void openedNotificationShowsThePopupOrTheChatDrawer() {
		signIn();
		HomeActivity concert = open("{\"alert\":{\"body\":\"Vino la concert\"}}", "{\"type\":\"popup\",\"title\":\"Concert\"}");
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Concert", shadowOf(dialog).getTitle().toString());
		assertEquals("Vino la concert", shadowOf(dialog).getMessage().toString());
		dialog.dismiss();

		ShadowDialog.reset();
		// Handled once: coming back to the screen shows no second dialog.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(concert);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(concert);
		idle();
		assertNull(ShadowDialog.getLatestDialog());
		// A popup without an alert body, and a message without an extra, both show no dialog.
		open("{}", "{\"type\":\"popup\"}");
		open("{}", null);
		assertNull(ShadowDialog.getLatestDialog());

		// A chat push without fbuid only opens the right drawer and leaves the home fragment in
		// place.
		HomeActivity home = open("{}", "{\"type\":\"chat\"}");
		assertTrue(((DrawerLayout) home.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.RIGHT));
		assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
	}

	private static long saves() {
		return ShadowLog.getLogs().stream().filter(l -> "Push token saved".equals(l.msg)).count();
	}

	/**
	 * Delivers a GCM message as the GCM service does and runs the service it starts; answers the
	 * notification posted.
	 */
	private Notification push(String aps, String extra) {
		// Shaped like a GCM delivery, with the receive action and the app's package as category
		// and target. It is sent with the C2D_MESSAGE permission, so only receivers holding it get
		// the broadcast.
		Intent gcm = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.setPackage(app.getPackageName()).putExtra("aps", aps);
		if (extra != null)
			gcm.putExtra("extra", extra);
		app.sendOrderedBroadcast(gcm, Manifest.permission.C2D_MESSAGE);
		idle();
		// Robolectric only records started services, so the service the receiver hands off to is
		// built and started here.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), service.getComponent().getClassName());
		Robolectric.buildService(GcmIntentService.class, service).create().startCommand(0, 1);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the notification", () -> shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID) != null);
		Notification n = shadowOf(manager).getNotification(GcmIntentService.NOTIFICATION_ID);
		// Cancelling clears the notification id, so a later push call in the same test waits for
		// its own notification and not this one.
		manager.cancelAll();
		return n;
	}

	private static String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	/**
	 * Launches HomeActivity as an opened notification would, leaving out extra when it is null.
	 */
	private HomeActivity open(String aps, String extra) {
		Intent intent = new Intent(app, HomeActivity.class).putExtra("aps", aps);
		if (extra != null)
			intent.putExtra("extra", extra);
		return launch(HomeActivity.class, intent);
	}
}
