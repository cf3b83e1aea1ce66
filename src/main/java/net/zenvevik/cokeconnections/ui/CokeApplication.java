/*
 * Application object that creates its analytics tracker on the first request and keeps it for the
 * life of the process.
 */
package net.zenvevik.cokeconnections.ui;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class CokeApplication extends Application {

	private static final String TRACKING_ID = "UA-00000000-1";

	private Tracker appTracker;

	/**
	 * The one analytics tracker that every screen reports to.
	 */
	public synchronized Tracker getAppTracker() {
		// The method is synchronized, so two threads asking at once cannot each build a tracker.
		if (appTracker == null)
			appTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		return appTracker;
	}
}
