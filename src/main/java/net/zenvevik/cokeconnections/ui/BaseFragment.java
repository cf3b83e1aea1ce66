/*
 * Base for the content fragments hosted by HomeActivity: it keeps the attaching activity, inflates
 * the layout whose id getLayoutId returns, declines back presses unless overridden, and reports a
 * screen name to the application's analytics tracker.
 */
package net.zenvevik.cokeconnections.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import net.zenvevik.cokeconnections.ui.activities.HomeActivity;

public class BaseFragment extends Fragment {

	private HomeActivity hostActivity;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes attaching to any activity other than HomeActivity throw
		// ClassCastException.
		this.hostActivity = (HomeActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(getLayoutId(), container, false);
	}

	/**
	 * onCreateView inflates this id into the container without attaching it; the base value is 0.
	 */
	protected int getLayoutId() {
		return 0;
	}

	protected HomeActivity getHostActivity() {
		return hostActivity;
	}

	/**
	 * HomeActivity asks the active fragment first; false lets it fall through to default back
	 * handling, true means the fragment consumed the press.
	 */
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Needs an attached fragment, since the host is only set in onAttach, and an application that
	 * is a CokeApplication.
	 */
	public void sendAnalyticsTitle(String title) {
		Tracker t = ((CokeApplication) getHostActivity().getApplication()).getAppTracker();
		t.setScreenName(title);
		t.send(new HitBuilders.AppViewBuilder().build());
	}
}
