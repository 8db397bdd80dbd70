/*
 * Connects the app to the SNS platform layer. The first positive dialog click initialises
 * SNSPlatformManager with the current activity and app name, keeps its adapter and launches it.
 * Only after that is this instance registered on MessageBus, so onMessage can then pass three
 * message codes on to the manager's resume, pause and destroy calls. The nested AlarmReceiver
 * shares none of this state: it turns a broadcast's extras into a notification that opens either a
 * given URL or the app's own launcher activity.
 */
package me.gall.verdandi.impl;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.gall.skuld.SNSPlatformManager;
import me.gall.skuld.adapter.FeatureNotSupportException;
import me.gall.skuld.adapter.SNSPlatformAdapter;
import me.gall.verdandi.ISocial;

import org.briviro.core.AppContext;
import org.briviro.core.MessageBus;

/**
 * Android implementation of the ISocial
 */
public final class Social implements DialogInterface.OnClickListener,
		ISocial, MessageBus.Listener {
	private static final String LOG = "Social";

	private int mode;
	private List<String> pendingKeys;
	private Map<String, String> params;
	private AlarmManager alarmManager = null;
	private SNSPlatformAdapter platformAdapter;

	public Social() {
		mode = 1;
		pendingKeys = new ArrayList<String>();
		params = new HashMap<String, String>();
	}

	@Override
	public final boolean onMessage(Message message) {
		// Only these three codes trigger a call, and false is returned for every code.
		if (message.what == 40961)
			SNSPlatformManager.onResume();
		else if (message.what == 40960)
			SNSPlatformManager.onPause();
		else if (message.what == 40968)
			SNSPlatformManager.onDestroy();
		return false;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		// Every button but the positive one is ignored.
		if (which == DialogInterface.BUTTON_POSITIVE)
			try {
				// The null check means initialisation and MessageBus registration happen once, on
				// the first positive click. Later clicks reuse the stored adapter and only launch
				// again.
				if (platformAdapter == null) {
					final HashMap<String, String> args = new HashMap<String, String>();
					SNSPlatformManager.init(AppContext.getActivity(), AppContext.getAppName(), args);
					platformAdapter = SNSPlatformManager.getAdapter();
					MessageBus.register(this);
				}
				platformAdapter.launch(0);
			} catch (final FeatureNotSupportException e) {
				// If the platform lacks the launch feature, the stack trace is printed and the
				// click has no further effect.
				e.printStackTrace();
			}
	}

	/**
	 * Builds and posts a notification from the broadcast extras iconID, title, content and an
	 * optional url.
	 */
	public static class AlarmReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			final int iconID = (Integer) intent.getExtras().get("iconID");
			final CharSequence title = (CharSequence) intent.getExtras().get("title");
			final CharSequence content = (CharSequence) intent.getExtras().get("content");
			final String url = (String) intent.getExtras().get("url");
			final Notification notification = new Notification();
			notification.icon = iconID;

			Intent notificationIntent = null;
			// With a url, the notification opens it through ACTION_VIEW. Without one, it targets
			// the first launcher activity in this package.
			if (url != null) {
				notificationIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(url));
			} else {
				// This empty intent stays in use if the package lookup throws.
				notificationIntent = new Intent();
				final PackageManager packageManager = context
						.getPackageManager();
				try {
					final PackageInfo pi = packageManager.getPackageInfo(context
							.getPackageName(), 0);
					final Intent resolveIntent = new Intent(Intent.ACTION_MAIN,
							null);
					resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
					resolveIntent.setPackage(pi.packageName);
					final ResolveInfo ri = context.getPackageManager()
							.queryIntentActivities(resolveIntent, 0).iterator().next();
					if (ri != null) {
						final String packageName = ri.activityInfo.packageName;
						final String className = ri.activityInfo.name;
						notificationIntent = new Intent(Intent.ACTION_MAIN);
						notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
						notificationIntent.setComponent(new ComponentName(
								packageName, className));
					}
				} catch (final PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
			// Request code 0 with FLAG_UPDATE_CURRENT makes every alarm reuse one pending intent,
			// with its extras replaced by the newest ones.
			final PendingIntent contentIntent = PendingIntent.getActivity(
					context, 0, notificationIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, content);
			notification.contentIntent = contentIntent;
			// The fixed id 1 makes each new notification replace the previous one instead of
			// stacking.
			notificationManager.notify(1, notification);
		}
	}
}
