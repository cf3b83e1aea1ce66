/*
 * Main screen after login. If no Facebook connection is stored it logs out at once; otherwise it
 * registers on the event bus, connects a location client in onStart and sends the last known
 * location to the users manager. It polls open and blocked chats, feeds them to the right-hand
 * chat drawer and the unread badge, and swaps content fragments into one container while managing
 * the left navigation drawer and the right chat drawer. Launch intents carrying an "aps" extra are
 * handled as push notifications on resume.
 */
package net.zenvevik.cokeconnections.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.zenvevik.cokeconnections.R;
import net.zenvevik.cokeconnections.api.BaseCokeApi;
import net.zenvevik.cokeconnections.api.LoginApi;
import net.zenvevik.cokeconnections.bl.UsersManager;
import net.zenvevik.cokeconnections.events.OnConnectionFailedEvent;
import net.zenvevik.cokeconnections.gcm.GcmHelper;
import net.zenvevik.cokeconnections.helpers.FacebookHelper;
import net.zenvevik.cokeconnections.helpers.UserHelper;
import net.zenvevik.cokeconnections.models.BlockedChat;
import net.zenvevik.cokeconnections.models.OpenChat;
import net.zenvevik.cokeconnections.models.User;
import net.zenvevik.cokeconnections.ui.BaseActivity;
import net.zenvevik.cokeconnections.ui.BaseFragment;
import net.zenvevik.cokeconnections.ui.CokeApplication;
import net.zenvevik.cokeconnections.ui.fragments.ChatFragment;
import net.zenvevik.cokeconnections.ui.fragments.ChatListFragment;
import net.zenvevik.cokeconnections.ui.fragments.CompatibilityFragment;
import net.zenvevik.cokeconnections.ui.fragments.HomeFragment;
import net.zenvevik.cokeconnections.ui.fragments.MatchesFragment;
import net.zenvevik.cokeconnections.ui.fragments.MyPlaylistFragment;
import net.zenvevik.cokeconnections.ui.fragments.NavigationFragment;
import net.zenvevik.cokeconnections.ui.utils.KeyboardUtils;
import net.zenvevik.core.net.Connectivity;
import net.zenvevik.core.utils.DevUtils;
import net.zenvevik.core.utils.Logger;
import net.zenvevik.core.utils.Notifier;
import net.zenvevik.core.utils.Views;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends BaseActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		LocationListener, GooglePlayServicesClient.OnConnectionFailedListener {

	/**
	 * Milliseconds between chat polls, so 15 seconds; refreshChats reschedules with it after each
	 * successful open-chat load.
	 */
	private static final long OPEN_CHAT_UPDATE_INTERVAL = 15000;

	/**
	 * Cached open chats that reloadUnreadLabel sums; refreshChats and handleNotification each
	 * replace the whole list.
	 */
	private List<OpenChat> openChats = new ArrayList<>();
	private List<BlockedChat> blockedChats = new ArrayList<>();
	/**
	 * Last fragment passed to loadFragment; onBackPressed lets it consume the press before the
	 * activity does.
	 */
	private BaseFragment activeFragment;
	private DrawerLayout drawerLayout;
	private ChatListFragment chatListFragment;
	private UsersManager usersManager;
	private LocationClient locationClient;
	private Handler handler;
	private UserHelper userHelper;
	private GcmHelper gcmHelper;

	/**
	 * Run directly from onStart and posted on the handler by refreshChats, so both entry points
	 * share one refresh path.
	 */
	private Runnable updateOpenChats = new Runnable() {
		@Override
		public void run() {
			refreshChats();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Passing null instead of the saved state means the fragment manager restores no saved
		// fragments; the content fragment is chosen anew below.
		super.onCreate(null);

		setContentView(R.layout.activity_home);

		// Created before the Facebook check because logout reads the push registration id from it.
		gcmHelper = new GcmHelper(this);

		// Turn the screen on
		DevUtils.turnScreenOn(this);

		userHelper = UserHelper.get(this);

		// On this path logout finishes the activity, and handler, usersManager and locationClient
		// stay null.
		if (!userHelper.isFacebookConnected()) {
			logout();
		} else {

			// Register listeners for application events
			EventBus.getDefault().register(this);
			// Created on the main thread, so refreshes posted to it run on the UI thread.
			handler = new Handler();

			usersManager = new UsersManager(this);

			// This activity is passed as both the connection callbacks and the failure listener;
			// connect is called in onStart.
			locationClient = new LocationClient(this, this, this);

			checkFacebookSession();

			setupDrawer();
			setupActionBar();

			// Only the presence of the "beginSearch" extra matters, not its value.
			if (getIntent().hasExtra("beginSearch")) {
				showMatches();
			} else {
				showHome();
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (locationClient != null) {
			locationClient.connect();
		}
		// Loads chats immediately; a successful load then schedules the next one.
		updateOpenChats.run();
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (locationClient != null && locationClient.isConnected()) {
			locationClient.disconnect();
		}

		// Drops the pending poll so nothing refreshes while stopped; onStart starts it again.
		handler.removeCallbacks(updateOpenChats);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A finished screen must stop taking events, or each one still registered answers them too.
		EventBus.getDefault().unregister(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		Intent intent = getIntent();
		// Only intents carrying an "aps" extra are treated as push notifications; their extras are
		// then taken off, so a later resume does not handle the same push again.
		if (intent.hasExtra("aps")) {
			handleNotification(intent.getExtras());
			intent.replaceExtras((Bundle) null);
		}
	}

	@Override
	public void onLocationChanged(Location location) {
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		// Location is sent once per connection from the last known fix; onLocationChanged is empty
		// and no updates are requested here.
		usersManager.updateLocation(locationClient.getLastLocation());
	}

	@Override
	public void onDisconnected() {
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
	}

	private void setupDrawer() {
		drawerLayout = Views.findById(this, R.id.drawer_layout);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT);
		drawerLayout.setDrawerShadow(R.drawable.drawer_shadow_reverse, Gravity.RIGHT);
		// refreshChats passes its results to this fragment, so it must be found before the first
		// refresh.
		chatListFragment = (ChatListFragment) getSupportFragmentManager().findFragmentById(R.id.chats_drawer);
	}

	@SuppressWarnings("deprecation")
	private void setupActionBar() {
		// reloadUnreadLabel looks up its badge inside this custom view.
		getSupportActionBar().setCustomView(R.layout.actionbar_home);
		Views.findById(this, R.id.btn_ab_menu).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleNavigation();
			}
		});
		Views.findById(this, R.id.btn_ab_messages).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				toggleMessages();
			}
		});
	}

	/**
	 * A successful login registers for push messages; a failure logs out only when the user
	 * canceled, and other failures leave the screen as it is.
	 */
	private void checkFacebookSession() {
		FacebookHelper.performFacebookLogin(this, new FacebookHelper.FacebookConnectListener() {
			@Override
			public void onSuccess() {
				gcmHelper.initGcm();
			}

			@Override
			public void onFailed(boolean canceled) {
				if (canceled) {
					logout();
				}
			}
		});
	}

	/**
	 * The two requests are independent, so their results may arrive in either order.
	 */
	public void refreshChats() {

		usersManager.getOpenChats(new BaseCokeApi.Callback<List<OpenChat>>() {
			@Override
			public void onSuccess(List<OpenChat> openChats) {

				// Chats without a user are dropped before caching, so the drawer and badge see
				// only chats that have one.
				for (Iterator<OpenChat> iterator = openChats.iterator(); iterator.hasNext();) {
					OpenChat openChat = iterator.next();
					if (openChat.getUser() == null) {
						iterator.remove();
					}
				}

				HomeActivity.this.openChats = openChats;
				chatListFragment.setOpenChats(HomeActivity.this.openChats);
				reloadUnreadLabel();

				// The next refresh is posted only on success, so one failed request stops periodic
				// polling until the next onStart. A refresh from elsewhere (the chat's poll) replaces
				// the one pending, so only one cycle runs.
				handler.removeCallbacks(updateOpenChats);
				handler.postDelayed(updateOpenChats, OPEN_CHAT_UPDATE_INTERVAL);
			}
		});

		usersManager.getBlockedChats(new BaseCokeApi.Callback<List<BlockedChat>>() {
			@Override
			public void onSuccess(List<BlockedChat> blockedChats) {

				// Same filtering as for open chats: a blocked chat with no user is removed.
				for (Iterator<BlockedChat> iterator = blockedChats.iterator(); iterator.hasNext();) {
					BlockedChat chat = iterator.next();
					if (chat.getUser() == null) {
						iterator.remove();
					}
				}

				HomeActivity.this.blockedChats = blockedChats;
				chatListFragment.setBlockedChats(HomeActivity.this.blockedChats);
			}
		});
	}

	/**
	 * Sums unread counts over the cached open chats; for 2, 0 and 3 the badge shows "5", while a
	 * total of 0 hides it. The total is also returned.
	 */
	public int reloadUnreadLabel() {

		int unreadTotal = 0;
		for (OpenChat openChat : openChats) {
			unreadTotal += openChat.getUnreadMessages();
		}

		TextView badge = Views.findById(getSupportActionBar().getCustomView(), R.id.tv_unread_messages);
		if (unreadTotal > 0) {
			badge.setVisibility(View.VISIBLE);
			badge.setText(String.valueOf(unreadTotal));
		} else {
			badge.setVisibility(View.GONE);
		}

		return unreadTotal;
	}

	@Override
	public void onBackPressed() {
		// Order matters: an open left drawer is closed first, then an open right drawer, and only
		// then is the press offered to the fragment and the activity.
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			toggleNavigation();
		} else if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			toggleMessages();
		} else if (activeFragment == null || !activeFragment.onBackPressed()) {
			super.onBackPressed();
		}
	}

	/**
	 * Each call sends a "Menu" screen hit, whether it opens or closes the drawer, and refreshes
	 * the navigation fragment's message count.
	 */
	public void toggleNavigation() {
		sendAnalyticsTitle("Menu");
		if (drawerLayout.isDrawerOpen(Gravity.LEFT)) {
			drawerLayout.closeDrawer(Gravity.LEFT);
		} else {
			KeyboardUtils.hideKeyboard(this);
			drawerLayout.openDrawer(Gravity.LEFT);
		}

		NavigationFragment nav = (NavigationFragment) getSupportFragmentManager().findFragmentById(
				R.id.navigation_drawer);
		nav.setMessagesNo();

		// The chat drawer is always closed so both drawers are never open together.
		drawerLayout.closeDrawer(Gravity.RIGHT);
	}

	/**
	 * Mirror of toggleNavigation for the right drawer; it sends a "ChatList" hit and always closes
	 * the left drawer.
	 */
	public void toggleMessages() {
		sendAnalyticsTitle("ChatList");
		if (drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			KeyboardUtils.hideKeyboard(this);
			drawerLayout.openDrawer(Gravity.RIGHT);
		}
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	private void loadFragment(BaseFragment fragment) {
		// Skipped while finishing, so an async callback arriving after finish loads nothing.
		if (!isFinishing()) {
			activeFragment = fragment;
			// commitAllowingStateLoss lets a replace issued after state was saved go through
			// instead of throwing, at the cost that the change can be lost if the activity is
			// later restored.
			getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();

			drawerLayout.closeDrawer(Gravity.LEFT);
			drawerLayout.closeDrawer(Gravity.RIGHT);
		}
	}

	public void showHome() {
		loadFragment(new HomeFragment());
	}

	public void showMatches() {
		loadFragment(new MatchesFragment());
	}

	public void openChat(User user, boolean newChat) {
		// A fresh fragment is built each time and given its user and new-chat flag before being
		// loaded.
		ChatFragment chat = new ChatFragment();
		chat.setUser(user);
		chat.setNewChat(newChat);
		loadFragment(chat);
	}

	public void showCompatibility(User user) {
		CompatibilityFragment compatibilityFragment = new CompatibilityFragment();
		compatibilityFragment.setUser(user);
		loadFragment(compatibilityFragment);
	}

	/**
	 * Opens a separate activity, so the content fragment stays and only the left drawer is closed.
	 */
	public void goToEditPlaylist() {
		startActivity(new Intent(this, TrackListActivity.class));
		drawerLayout.closeDrawer(Gravity.LEFT);
	}

	public void goToMyPlaylist() {
		loadFragment(new MyPlaylistFragment());
	}

	public void logout() {
		// The request takes the Facebook id when it is built, so it is built before the local
		// credentials are cleared; logout then proceeds even if deleting the push token fails.
		LoginApi loginApi = new LoginApi(this);
		loginApi.deletePushToken(gcmHelper.getRegistrationId(this), new BaseCokeApi.Callback<Void>() {
			@Override
			public void onSuccess(Void unused) {
				Logger.e("Token deleted");
			}

			@Override
			public void onError() {
				super.onError();
				Logger.e("Error deleting token");
			}
		});
		userHelper.setFacebookToken(null);
		userHelper.setFacebookId(null);
		// LoginActivity replaces this activity once the stored token and id are cleared.
		startActivity(new Intent(this, LoginActivity.class));
		finish();
	}

	public UsersManager getUsersManager() {
		return usersManager;
	}

	/**
	 * The event bus delivers OnConnectionFailedEvent to this method by its onEvent name and
	 * parameter type. With no active connection the error screen is opened on top; otherwise only
	 * a toast is shown.
	 */
	public void onEvent(OnConnectionFailedEvent e) {
		if (!Connectivity.hasActiveInternetConnection(this)) {
			startActivity(new Intent(this, ConnectionErrorActivity.class));
		} else {
			Notifier.toast(this, "An error occured").show();
		}
	}

	public void sendAnalyticsTitle(String title) {
		Tracker t = ((CokeApplication) getApplication()).getAppTracker();
		t.setScreenName(title);
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request code 8964 is handled here: an OK result is ignored, any other result is
		// logged, and other request codes go to the superclass.
		if (requestCode == 8964) {
			switch (resultCode) {
				case Activity.RESULT_OK:
					break;
				default:
					Logger.e("Error:" + resultCode);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Expects "aps" and "extra" as JSON strings. A missing "extra" becomes "", which fails to
	 * parse, and a missing "type" also throws; both land in the catch below and are only logged.
	 * For example, extra {"type":"chat","fbuid":"42"} opens the chat drawer and then the open chat
	 * whose user id is "42".
	 */
	private void handleNotification(Bundle extras) {
		try {
			JSONObject aps = new JSONObject(extras.getString("aps"));
			final JSONObject extra = new JSONObject(extras.getString("extra", ""));
			if (extra.getString("type").equals("popup")) {
				String title = "";
				if (extra.has("title")) {
					title = extra.getString("title");
				}
				// The dialog is shown only when aps has an "alert"; its body comes from
				// alert.body, and the title stays "" if none is given.
				if (aps.has("alert")) {
					new AlertDialog.Builder(this)
							.setTitle(title)
							.setMessage(aps.getJSONObject("alert").getString("body"))
							.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
								}
							}).show();
				}
			} else if (extra.getString("type").equals("chat")) {
				// This toggles, so if the chat drawer is already open it closes.
				toggleMessages();
				if (extra.has("fbuid")) {
					usersManager.getOpenChats(new BaseCokeApi.Callback<List<OpenChat>>() {
						@Override
						public void onSuccess(List<OpenChat> openChats) {
							// The raw list replaces the cached one without dropping userless
							// chats, so those are passed over here.
							HomeActivity.this.openChats = openChats;
							for (OpenChat openChat : HomeActivity.this.openChats) {
								try {
									if (openChat.getUser() != null && openChat.getUser().getId().equals(extra.getString("fbuid"))) {
										openChat(openChat.getUser(), false);
										// Only the first matching chat is opened.
										break;
									}
								} catch (JSONException e) {
									Logger.e(e);
								}
							}
						}
					});
				}
			}
		} catch (JSONException e) {
			Logger.e(e);
		}
	}
}
