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

import com.runtime.lib.util.ByteUtil;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import me.gall.skuld.SNSPlatformManager;
import me.gall.verdandi.impl.Social;

import org.briviro.plugin.feature.SignatureCheck;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPluginsTest {

	private static final Signature SIGNATURE = new Signature(new byte[] { 1, 2, 3, 4 });

	/** Starts the host as the runtime does, with the app signed by SIGNATURE. */
	private ActivityController<HostActivity> startHost(List<Message> posted) {
		Context app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { SIGNATURE };
		MessageBus.register(message -> {
			posted.add(Message.obtain(message));
			return false;
		});
		return Robolectric.buildActivity(HostActivity.class).setup();
	}

	private static String hash() throws Exception {
		return ByteUtil.encode(MessageDigest.getInstance("SHA-1").digest(SIGNATURE.toByteArray()));
	}

	@Test
	public void unverifiedAppReportsItsHashAndTheWarningEndsIt() throws Exception {
		List<Message> posted = new ArrayList<>();
		ActivityController<HostActivity> host = startHost(posted);

		assertEquals(47872, posted.get(0).what);
		assertEquals(47887, posted.get(1).what);
		assertEquals(hash(), ((String[]) posted.get(1).obj)[4]);
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(host.get().isFinishing());
		host.destroy();
	}

	@Test
	public void verifiedAppLetsTheStartMessagePass() throws Exception {
		ActivityController<HostActivity> host = startHost(new ArrayList<>());
		int dialogs = ShadowDialog.getShownDialogs().size();
		SignatureCheck check = new SignatureCheck();
		check.init("SIGN=0000;" + hash());
		Message start = Message.obtain();
		start.what = 47872;

		assertFalse(check.onMessage(start));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		host.destroy();
	}

	@Test
	public void socialSetsUpOnceAndFollowsTheLifecycle() {
		ActivityController<HostActivity> host = startHost(new ArrayList<>());
		Social social = new Social();
		int inits = SNSPlatformManager.initCount;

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

		Intent launch = shadowOf(alarm(null).contentIntent).getSavedIntent();
		ComponentName component = launch.getComponent();
		assertNotNull(component);
		assertEquals(HostActivity.class.getName(), component.getClassName());
	}
}
