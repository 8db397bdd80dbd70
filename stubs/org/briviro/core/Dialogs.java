package org.briviro.core;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Stand-in for the Android runtime's dialogs: an alert on the running activity with one button.
 */
public class Dialogs {

	public static void showAlert(String title, String message, String button,
			DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(AppContext.getActivity()).setTitle(title).setMessage(message)
				.setPositiveButton(button, listener).setCancelable(false).show();
	}
}
