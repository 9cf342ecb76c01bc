/*
 * Robolectric tests that walk from the list screen to the settings, help and pro screens, and
 * check the Google sign-in switch, the help page and the unpaid state. open() is the common step:
 * it clicks a button, takes the activity that click started for a result, checks its class and
 * builds that activity from the same intent. The other helpers add accounts to the shadow
 * AccountManager, poll preference summaries while idling the main looper, and read the "taysi"
 * flag in "myPrefs", which these tests treat as paid or unpaid.
 */
package com.tallelio.remotedesktoplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.android.vending.billing.PlayStoreBillingService;
import com.tallelio.remotedesktop.RemoteDesktopGoogleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	private static final String TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/googletalk";

	/**
	 * The click must go through startActivityForResult, or getNextStartedActivityForResult() is
	 * null and the next line throws. Each call takes that intent off the shadow's queue. The built
	 * screen keeps the same intent, which the settings test hands back to the list in
	 * receiveResult.
	 */
	private static <T extends Activity> T open(Activity list, int button, Class<T> screen) {
		list.findViewById(button).performClick();
		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static void account(String name, String token) {
		Account account = new Account(name, "com.google");
		AccountManager accounts = AccountManager.get(RuntimeEnvironment.getApplication());
		shadowOf(accounts).addAccount(account);
		accounts.setAuthToken(account, TOKEN_TYPE, token);
	}

	/**
	 * Runs up to 30 rounds of a 100 ms sleep plus a looper idle, about 3 seconds, before the final
	 * assert fails with the last summary seen. String.valueOf turns a null summary into "null"
	 * instead of throwing.
	 */
	private static void waitForSummary(SwitchPreference preference, String summary) throws InterruptedException {
		for (int i = 0; i < 30 && !summary.equals(String.valueOf(preference.getSummary())); i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(summary, String.valueOf(preference.getSummary()));
	}

	private static boolean paid() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).getBoolean("taysi", false);
	}

	private static Intent unverifiedPurchase() {
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"pro\"}")
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
	}

	@Test
	public void theSettingsButtonsLeadToTheChosenScreen() throws Exception {
		Launch.pcs("settings.local Settings");
		Activity list = Launch.list().get();
		Activity settings = open(list, R.id.buttonSettings, PreferencesActivity.class);
		assertFalse(settings.findViewById(R.id.buttonSettings).isEnabled());

		settings.findViewById(R.id.buttonHelp).performClick();
		assertTrue(settings.isFinishing());
		// Help from inside settings only finishes settings. receiveResult feeds its result code to
		// the list's onActivityResult under the request code the list used, as if settings had
		// just closed, and the list answers by starting help.
		shadowOf(list).receiveResult(settings.getIntent(), shadowOf(settings).getResultCode(), null);
		assertEquals(HelpActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

		Activity help = open(list, R.id.buttonHelp, HelpActivity.class);
		help.findViewById(R.id.buttonSettings).performClick();
		// Like the Help button in settings, these buttons end their screen with a result code for
		// the choice: 2 from help's Settings button and 4 from pro's Help button.
		assertEquals(2, shadowOf(help).getResultCode());
		Activity pro = open(list, R.id.buttonBuy, ProActivity.class);
		pro.findViewById(R.id.buttonHelp).performClick();
		assertEquals(4, shadowOf(pro).getResultCode());
	}

	@Test
	public void theGoogleSwitchSignsInWithTheDevicesAccount() throws Exception {
		account("user@example.com", "token");
		Launch.pcs("google.local Google");
		PreferencesActivity settings = open(Launch.list().get(), R.id.buttonSettings, PreferencesActivity.class);
		SwitchPreference google = (SwitchPreference) settings.findPreference("preferences_oauth");

		google.setChecked(true);
		// Without GET_ACCOUNTS, turning the switch on asks for it under request code 2, and a
		// denial turns the switch back off.
		assertEquals(2, shadowOf(settings).getLastRequestedPermission().requestCode);
		settings.onRequestPermissionsResult(2, new String[] { Manifest.permission.GET_ACCOUNTS }, new int[] { PackageManager.PERMISSION_DENIED });
		assertFalse(google.isChecked());

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		google.setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		waitForSummary(google, "Logged In as user@example.com");

		google.setChecked(false);
		waitForSummary(google, "Status: Logged Out");
	}

	@Test
	public void theListSignsInWhenTheSettingIsOn() throws Exception {
		account("list@example.com", "token");
		NativeLib engine = new NativeLib();
		engine.SetGoogleName(null, null);
		// The switch's key is written straight into default preferences, so the list finds sign-in
		// on at start without the settings screen being opened.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("preferences_oauth", true).commit();
		Launch.pcs("signin.local SignIn");

		Launch.list();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, engine.GetGoogleStatus());
	}

	@Test
	public void helpLoadsItsPageAndGoesBackInItsHistory() throws Exception {
		Launch.pcs("help.local Help");
		Activity list = Launch.list().get();
		Activity help = open(list, R.id.buttonHelp, HelpActivity.class);
		WebView page = help.findViewById(R.id.help_contents);
		assertEquals("file:///android_asset/help/index.html", shadowOf(page).getLastLoadedUrl());
		// Opening the asset throws IOException if the page is not packaged, so a URL to a missing
		// file can't pass.
		help.getAssets().open("help/index.html").close();
		assertEquals(View.VISIBLE, help.findViewById(R.id.buttonBuy).getVisibility());

		// The user follows a link on the page.
		shadowOf(page).pushEntryToHistory("file:///android_asset/help/index.html");
		// Two history entries give the view a page to go back to, so Back must call goBack once
		// and leave the screen open.
		shadowOf(page).pushEntryToHistory("file:///android_asset/help/more.html");
		help.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(page).getGoBackInvocations());
		assertFalse(help.isFinishing());

		RuntimeEnvironment.getApplication().getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("taysi", true).commit();
		help = Robolectric.buildActivity(HelpActivity.class, new Intent().putExtra("a", false)).setup().get();
		assertEquals("Remote Desktop Pro", help.getTitle().toString());
		assertEquals(View.GONE, help.findViewById(R.id.buttonBuy).getVisibility());
	}

	@Test
	public void theUnpaidAppOffersProAndABuyRequestIsRefused() throws Exception {
		Launch.pcs("pro.local Pro");
		Activity list = Launch.list().get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.buttonBuy).getVisibility());

		ProActivity pro = open(list, R.id.buttonBuy, ProActivity.class);
		View upgrade = pro.findViewById(R.id.upgradeButton);
		assertEquals(View.VISIBLE, upgrade.getVisibility());
		upgrade.performClick();
		assertTrue(pro.isFinishing());
		assertFalse(paid());
	}

	@Test
	public void purchasesThatDoNotVerifyLeaveTheAppUnpaid() throws Exception {
		Launch.pcs("unpaid.local Unpaid");
		// getPurchases on this store returns the same purchase that unverifiedPurchase() builds,
		// and the list is started with that store.
		PlayStoreBillingService store = new PlayStoreBillingService();
		store.addPurchase("pro", "{\"productId\":\"pro\"}", "c2lnbmF0dXJl");
		RemoteDesktopGoogleActivity list = Launch.list(store).get();
		assertEquals(View.VISIBLE, list.findViewById(R.id.buttonBuy).getVisibility());

		// The purchase also arrives as an OK result under request code 5, first at the list and
		// then at the pro screen; none of the three paths may mark the app paid.
		list.onActivityResult(5, Activity.RESULT_OK, unverifiedPurchase());
		ProActivity pro = open(list, R.id.buttonBuy, ProActivity.class);
		assertEquals(View.VISIBLE, pro.findViewById(R.id.upgradeButton).getVisibility());
		pro.onActivityResult(5, Activity.RESULT_OK, unverifiedPurchase());

		assertTrue(pro.isFinishing());
		assertFalse(paid());
		assertEquals(View.VISIBLE, list.findViewById(R.id.buttonBuy).getVisibility());
	}
}
