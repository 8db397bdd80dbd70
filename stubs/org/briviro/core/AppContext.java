package org.briviro.core;

import android.app.Activity;

/**
 * Stand-in for the Android runtime's app context: holds the running activity, which the host sets.
 */
public class AppContext {

	private static Activity activity;

	static void setActivity(Activity running) {
		activity = running;
	}

	public static Activity getActivity() {
		return activity;
	}

	/** The app's label from its manifest. */
	public static String getAppName() {
		return activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString();
	}

	/** Ends the running activity. */
	public static void exit() {
		activity.finish();
	}
}
