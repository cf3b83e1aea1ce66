/*
 * Starting the home screen with nobody signed in must finish it at once and start the login
 * activity, whose login button is visible.
 */
package net.zenvevik.cokeconnections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import net.zenvevik.cokeconnections.ui.activities.HomeActivity;
import net.zenvevik.cokeconnections.ui.activities.LoginActivity;

import org.junit.Test;

public class StartTest extends AppTestCase {

	@Test
	public void launcherWithNobodySignedInOpensLogin() {
		HomeActivity home = launch(HomeActivity.class);

		assertTrue(home.isFinishing());
		// nextStarted gives the intent the finishing home activity started.
		Intent next = nextStarted();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = launch(LoginActivity.class, next);
		assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
	}
}
