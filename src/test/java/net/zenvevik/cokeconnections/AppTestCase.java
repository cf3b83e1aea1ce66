package net.zenvevik.cokeconnections;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.zenvevik.backend.BackendServer;
import net.zenvevik.cokeconnections.api.UsersApi;
import net.zenvevik.cokeconnections.bl.UsersManager;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.OpenChat;
import net.zenvevik.cokeconnections.ui.activities.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Runs the app against a freshly seeded backend replacement, with the Facebook stand-in signing
 * in the seed user 100001 (Ana Popescu).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

	protected static final String ANA = "100001";

	protected Application app;
	private final List<ActivityController<?>> created = new ArrayList<>();
	private final List<ActivityController<?>> started = new ArrayList<>();

	@Before
	public void startBackend() {
		BackendServer.start();
		// Reset after start so each test sees the same seed data, whatever the test before it
		// wrote.
		BackendServer.reset();
		// Set again for every test, because LoginTest clears this property to have the sign-in
		// refused and MatchesTest signs in someone else.
		System.setProperty("facebook.user", ANA);
		app = RuntimeEnvironment.getApplication();
		// As a device does at install, for the normal permissions that the manifest asks for.
		shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE");
		UserHelper.init(app);
	}

	@After
	public void destroyActivities() {
		// Only controllers that got past create were started, so only those are paused and
		// stopped, and that happens before every created one is destroyed.
		for (ActivityController<?> controller : started)
			controller.pause().stop();
		for (ActivityController<?> controller : created)
			controller.destroy();
		// Sticky events stay on the process-wide default bus and would otherwise reach the next
		// test's activities.
		EventBus.getDefault().removeAllStickyEvents();
	}

	/**
	 * Stores Ana's Facebook sign-in as LoginActivity leaves it.
	 */
	protected void signIn() {
		UserHelper userHelper = UserHelper.get(app);
		userHelper.setName("Ana Popescu");
		userHelper.setFacebookId(ANA);
		userHelper.setFacebookToken("token-" + ANA);
	}

	/**
	 * Creates the activity; unless it finishes in onCreate, also starts, resumes and shows it.
	 */
	protected <T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		created.add(controller);
		// An activity that finishes in onCreate must not be started or resumed.
		if (!controller.get().isFinishing()) {
			controller.start().postCreate(null).resume().visible();
			started.add(controller);
		}
		// Runs what the lifecycle posted to the main looper before the caller looks at the
		// activity.
		idle();
		return controller.get();
	}

	protected <T extends Activity> T launch(Class<T> type) {
		return launch(type, new Intent(app, type));
	}

	/**
	 * The activity that the app asked to start last, or null.
	 */
	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	/**
	 * From now on the home screen's open chats start with one from 100099, whom the backend does
	 * not know, so that chat gets no user.
	 */
	protected static void addChatWithNoUser(HomeActivity home, final int unread) throws Exception {
		Field api = UsersManager.class.getDeclaredField("usersApi");
		api.setAccessible(true);
		// Replaces the private field by reflection; only getOpenChats changes, and every other
		// call still goes to the real api.
		api.set(home.getUsersManager(), new UsersApi(home) {
			@Override
			public void getOpenChats(final Callback<List<OpenChat>> callback) {
				super.getOpenChats(new Callback<List<OpenChat>>() {
					@Override
					public void onSuccess(List<OpenChat> chats) {
						OpenChat gone = new OpenChat();
						gone.setUserId("100099");
						gone.setUnreadMessages(unread);
						// Put first so it is row 0. The list the backend returned is changed in
						// place and then passed on.
						chats.add(0, gone);
						callback.onSuccess(chats);
					}
				});
			}
		});
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper until the condition holds, so that answers from background threads
	 * arrive; fails after ten seconds.
	 */
	protected static void waitFor(String what, BooleanSupplier condition) {
		// Wall-clock deadline, because background threads answer in real time, which idle() does
		// not move.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			idle();
			// Checked after idling, so that results a background thread posted are delivered
			// first.
			if (condition.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("Timed out waiting for " + what);
			try {
				// A short sleep gives background threads time between polls.
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
