/*
 * Checks at start-up whether the app's first signing certificate matches a SHA-1 hash allowed by
 * the SIGN config value, and acts on that result later. init hashes the certificate, encodes the
 * digest with ByteUtil, compares it with each semicolon-separated entry and registers on
 * MessageBus whatever the outcome. When message 47872 arrives unverified, onMessage posts a report
 * carrying the hash and shows a warning whose only button exits the app.
 */
package org.briviro.plugin.feature;

import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Message;

import com.runtime.lib.plugin.Plugin;
import com.runtime.lib.util.ByteUtil;
import com.runtime.lib.util.ConfigParser;

import java.security.MessageDigest;

import org.briviro.core.AppContext;
import org.briviro.core.Dialogs;
import org.briviro.core.MessageBus;

/**
 * APK签名校验功能
 */
public class SignatureCheck implements Plugin, MessageBus.Listener {
	private String signatureHash;
	/**
	 * Stays false if SIGN is absent, no entry matches, or any hashing step throws.
	 */
	private boolean verified = false;

	@Override
	public final String getName() {
		return "SignatureCheck";
	}

	@Override
	public final void init(String config) {
		ConfigParser e = new ConfigParser(config);
		String sign = e.getValue("SIGN");

		try {
			PackageInfo info = AppContext.getActivity().getPackageManager()
					.getPackageInfo(AppContext.getActivity().getPackageName(),
							PackageManager.GET_SIGNATURES); // Get all signatures
			Signature[] signs = info.signatures;
			Signature sign2 = signs[0];
			MessageDigest MD = MessageDigest.getInstance("SHA-1");
			byte[] raw = sign2.toByteArray();
			byte[] digest = MD.digest(raw);
			signatureHash = ByteUtil.encode(digest);
			if (sign != null) {
				String[] signs2 = sign.split(";");
				for (int i = 0; i < signs2.length; i++) {
					if (signs2[i].equals(signatureHash)) {
						verified = true;
						break;
					}
				}
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}

		MessageBus.register(this);
	}

	@Override
	public final boolean onMessage(Message msg) {
		switch (msg.what) {
		case 47872:
			if (!verified) {
				MessageBus
						.post(47887, new String[] { "SignatureCheckError", "应用名称",
								AppContext.getAppName(), "sign", signatureHash });
				Dialogs
						.showAlert(
								"警告",
								"您正在使用破解版产品，该产品可能会侵害您的利益，请打客服电话010-00000000举报。",
								"退出", new DialogInterface.OnClickListener() {
									@Override
									public final void onClick(
											DialogInterface dialog, int which) {
										AppContext.exit();
									}
								});
				String message = "Invalid signature:" + signatureHash;
				return true;
			}
		// A verified app, or any other message code, falls through to here and returns false.
		default:
			return false;
		}
	}

	@Override
	public final void onDestroy() {
	}
}
