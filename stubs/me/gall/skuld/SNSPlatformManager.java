package me.gall.skuld;

import android.app.Activity;

import java.util.Map;

import me.gall.skuld.adapter.SNSPlatformAdapter;

/**
 * Stand-in for the social platform SDK's manager: keeps what it was set up with and its
 * lifecycle state. Its adapter has one feature, the platform's main screen (0).
 */
public class SNSPlatformManager {

	public static Activity activity;
	public static String appName;
	public static Map<String, String> params;
	public static int initCount;
	public static String lifecycle;
	private static SNSPlatformAdapter adapter;

	public static void init(Activity host, String name, Map<String, String> args) {
		activity = host;
		appName = name;
		params = args;
		initCount++;
		lifecycle = "resumed";
		adapter = new SNSPlatformAdapter(1);
	}

	public static SNSPlatformAdapter getAdapter() {
		return adapter;
	}

	public static void onResume() {
		lifecycle = "resumed";
	}

	public static void onPause() {
		lifecycle = "paused";
	}

	public static void onDestroy() {
		lifecycle = "destroyed";
	}
}
