package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.activities.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherWithNobodySignedInOpensLogin() {
		// Android starts no activity that finishes in onCreate, so it stops there.
		ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).create();

		assertTrue(home.get().isFinishing());
		Intent next = shadowOf(home.get()).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
	}
}
