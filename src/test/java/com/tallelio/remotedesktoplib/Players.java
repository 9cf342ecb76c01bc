package com.tallelio.remotedesktoplib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/** Starts the session screen with the intent that the list made, and answers its dialogs. */
final class Players {

	static VideoPlayerActivity start(Intent intent) {
		// setup() brings the screen to resumed, so onCreate has already called Connect.
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();
	}

	static void answerPassword(String password) {
		// The latest dialog must be the password prompt, whose view is the EditText.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(password);
		Launch.click(dialog, DialogInterface.BUTTON_POSITIVE);
	}
}
