package com.tallelio.remotedesktop;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, outside the default test run: launches the app under Robolectric as the launcher
 * would and prints what its screen shows. See README.md for the command.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() {
		// The host's part: the Play Store's billing service answers the app's bind intent.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// Registers PlayStoreBillingService as the service that answers the app's bind request for
		// this action and package.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), new PlayStoreBillingService());

		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		// setup() takes the activity through create, start, resume and visible, so the printed
		// tree is the screen as first shown.
		Activity activity = Robolectric.buildActivity(RemoteDesktopGoogleActivity.class, launch).setup().get();
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		// A view that is not visible is skipped along with all its children, so only what is on
		// screen is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i));
			}
		}
	}
}
