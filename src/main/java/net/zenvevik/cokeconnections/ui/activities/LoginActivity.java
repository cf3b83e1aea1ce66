/*
 * Login screen. The button shows a blocking progress dialog and runs the Facebook login, then the
 * app's own login request; success opens TrackListActivity with "showLogin" set and closes this
 * screen. Every failure path dismisses the dialog and shows a toast, and a Facebook failure also
 * clears the stored Facebook token and id. Results from started activities are passed to the
 * active Facebook session, and connection-failure events are handled as in HomeActivity.
 */
package net.zenvevik.cokeconnections.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.facebook.Session;

import de.greenrobot.event.EventBus;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.LoginApi;
import net.zenvevik.cokeconnections.events.OnConnectionFailedEvent;
import net.zenvevik.cokeconnections.helpers.FacebookHelper;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.ui.BaseActivity;
import net.zenvevik.core.net.Connectivity;
import net.zenvevik.core.utils.Notifier;
import net.zenvevik.core.utils.Views;

public class LoginActivity extends BaseActivity {

	private UserHelper userHelper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		userHelper = UserHelper.get(this);
		EventBus.getDefault().register(this);
		initListeners();
	}

	private void initListeners() {
		Views.findById(this, R.id.btn_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performLogin();
			}
		});
	}

	private void performLogin() {
		// Indeterminate and not cancelable, so only the callbacks below can dismiss it.
		final ProgressDialog progressDialog = ProgressDialog.show(this, "", "Logging in", true, false);
		FacebookHelper.performFacebookLogin(this, new FacebookHelper.FacebookConnectListener() {
			@Override
			public void onSuccess() {
				LoginApi loginApi = new LoginApi(LoginActivity.this);
				loginApi.doLogin(new BaseCokeApi.Callback<String>() {
					@Override
					public void onSuccess(String unused) {
						progressDialog.dismiss();
						startActivity(new Intent(LoginActivity.this, TrackListActivity.class).putExtra("showLogin",
								true));
						finish();
					}

					@Override
					public void onError() {
						progressDialog.dismiss();
						super.onError();
						Notifier.toast(getApplicationContext(), "Unable to login.").show();
					}
				});
			}

			@Override
			public void onFailed(boolean canceled) {
				progressDialog.dismiss();
				// Clearing both leaves no partial credentials after a failed Facebook login.
				userHelper.setFacebookToken(null);
				userHelper.setFacebookId(null);
				Notifier.toast(LoginActivity.this, "Facebook failed to connect").show();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwarded only when a session exists, so the Facebook login flow started from this
		// screen can complete.
		if (Session.getActiveSession() != null) {
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A finished screen must stop taking events, or each one still registered answers them too.
		EventBus.getDefault().unregister(this);
	}

	/**
	 * The event bus delivers OnConnectionFailedEvent to this method by its onEvent name and
	 * parameter type. With no active connection the error screen is opened; otherwise only a toast
	 * is shown.
	 */
	public void onEvent(OnConnectionFailedEvent e) {
		if (!Connectivity.hasActiveInternetConnection(this)) {
			startActivity(new Intent(this, ConnectionErrorActivity.class));
		} else {
			Notifier.toast(this, "An error occured").show();
		}
	}
}
