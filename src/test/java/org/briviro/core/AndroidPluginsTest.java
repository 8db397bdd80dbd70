/*
 * Robolectric tests of the Android host side. Each test that needs the host starts HostActivity
 * through startHost. startHost first gives the package two signing certificates and hooks a
 * recording listener onto MessageBus, so the messages posted while the activity is created can be
 * read back. The signature check is exercised both through that start and directly through
 * SignatureCheck.init and onMessage, Social through its dialog clicks and the activity lifecycle,
 * and Social.AlarmReceiver through the notification it posts. endHost destroys a still-live
 * activity and clears the bus so that no listener carries into the next test.
 */
package org.briviro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import me.gall.skuld.SNSPlatformManager;
import me.gall.verdandi.impl.Social;

import org.briviro.plugin.feature.SignatureCheck;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginsTest {

	/** The app is signed with two certificates; the check hashes the first. */
	private static final Signature FIRST = new Signature(new byte[] { 1, 2, 3, 4 });
	/**
	 * SECOND only has to be present; the hash the tests compare is always the one of FIRST.
	 */
	private static final Signature SECOND = new Signature(new byte[] { 5, 6, 7, 8 });

	/**
	 * Set by startHost and left null by the alarm test, which never starts the host, so endHost
	 * checks for null.
	 */
	private ActivityController<HostActivity> host;

	/** Starts the host as the runtime does, with the app signed by FIRST and SECOND. */
	private void startHost(List<Message> posted) {
		Context app = RuntimeEnvironment.getApplication();
		// The signatures go onto the shadow package info before the activity is built, so the
		// check that runs during setup sees them.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { FIRST, SECOND };
		// The listener keeps a copy of each message, because Message objects come from a shared
		// pool. It returns false so the message goes on to later listeners.
		MessageBus.register(message -> {
			posted.add(Message.obtain(message));
			return false;
		});
		host = Robolectric.buildActivity(HostActivity.class).setup();
	}

	@After
	public void endHost() {
		// The lifecycle test destroys the activity itself, so the activity is destroyed here only
		// while still alive.
		if (host != null && !host.get().isDestroyed())
			host.destroy();
		MessageBus.clear();
	}

	/** The SHA-1 of the first certificate, in lower-case hex. */
	private static String hash() throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(FIRST.toByteArray()))
			hex.append(String.format("%02x", b & 0xff));
		return hex.toString();
	}

	@Test
	public void unverifiedAppReportsItsHashAndTheWarningEndsIt() throws Exception {
		List<Message> posted = new ArrayList<>();
		startHost(posted);

		// The first recorded message is the start message 47872. The second, 47887, carries the
		// hash of FIRST at index 4 of its String[] obj.
		assertEquals(47872, posted.get(0).what);
		assertEquals(47887, posted.get(1).what);
		assertEquals(hash(), ((String[]) posted.get(1).obj)[4]);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals("警告", shadowOf(warning).getTitle().toString());
		assertEquals("您正在使用破解版产品，该产品可能会侵害您的利益，请打客服电话010-00000000举报。",
				shadowOf(warning).getMessage().toString());
		// the start message stops at the check: a listener after it never sees it
		List<Message> after = new ArrayList<>();
		MessageBus.register(message -> after.add(Message.obtain(message)));
		MessageBus.post(47872, null);
		assertTrue(after.stream().noneMatch(message -> message.what == 47872));
		// Pressing the warning's positive button finishes the host. Idling the main looper runs
		// whatever the click left queued before isFinishing is checked.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.get().isFinishing());
	}

	@Test
	public void verifiedAppLetsTheStartMessagePass() throws Exception {
		startHost(new ArrayList<>());
		int dialogs = ShadowDialog.getShownDialogs().size();
		// A fresh check given the real hash after the semicolon treats the app as verified:
		// onMessage returns false and the dialog count stays at the baseline taken before.
		SignatureCheck check = new SignatureCheck();
		check.init("SIGN=0000;" + hash());
		Message start = Message.obtain();
		start.what = 47872;

		assertFalse(check.onMessage(start));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
	}

	@Test
	public void socialSetsUpOnceAndFollowsTheLifecycle() {
		startHost(new ArrayList<>());
		Social social = new Social();
		// initCount is static and earlier tests may already have raised it, so only its change is
		// checked.
		int inits = SNSPlatformManager.initCount;

		// The negative button sets nothing up, and two positive clicks raise initCount by one
		// only, while the adapter ends with two launches.
		social.onClick(null, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(inits, SNSPlatformManager.initCount);
		social.onClick(null, DialogInterface.BUTTON_POSITIVE);
		social.onClick(null, DialogInterface.BUTTON_POSITIVE);
		assertEquals(inits + 1, SNSPlatformManager.initCount);
		assertEquals(host.get(), SNSPlatformManager.activity);
		assertEquals("Town Builder", SNSPlatformManager.appName);
		assertEquals(2, SNSPlatformManager.getAdapter().launched.size());

		host.pause();
		assertEquals("paused", SNSPlatformManager.lifecycle);
		host.resume();
		assertEquals("resumed", SNSPlatformManager.lifecycle);
		host.pause().stop().destroy();
		assertEquals("destroyed", SNSPlatformManager.lifecycle);
	}

	private static Notification alarm(String url) {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent().putExtra("iconID", android.R.drawable.star_on)
				.putExtra("title", "Harvest").putExtra("content", "Your fields are ready");
		if (url != null)
			intent.putExtra("url", url);
		// The receiver is called directly with the application context, and the notification it
		// posts is read back under id 1.
		new Social.AlarmReceiver().onReceive(app, intent);
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(manager).getNotification(1);
	}

	@Test
	public void alarmPostsANotificationThatOpensTheUrlOrTheApp() {
		Notification withUrl = alarm("http://localhost/news");
		assertEquals("Harvest", withUrl.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Your fields are ready", withUrl.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(android.R.drawable.star_on, withUrl.icon);
		Intent view = shadowOf(withUrl.contentIntent).getSavedIntent();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse("http://localhost/news"), view.getData());

		// Without a url extra, the content intent opens HostActivity instead of a view of an
		// address.
		Intent launch = shadowOf(alarm(null).contentIntent).getSavedIntent();
		ComponentName component = launch.getComponent();
		assertNotNull(component);
		assertEquals(HostActivity.class.getName(), component.getClassName());
	}
}
