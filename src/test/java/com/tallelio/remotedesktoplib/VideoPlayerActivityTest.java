/*
 * Robolectric tests of VideoPlayerActivity, the session screen that the list starts when a PC's
 * tile is clicked. Each test takes that started intent from sessionIntent, builds the player with
 * Players.start, and then drives it with key events, synthetic touches, long-click menus and
 * dialog clicks. Text meant for the PC is captured by Launch.printed and compared line by line.
 * Several tests set or read the player's fields directly.
 */
package com.tallelio.remotedesktoplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.time.Duration;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	/**
	 * Registers one PC as an address and a name, opens the list and clicks that PC's tile. The
	 * name heads each captured line, as in "Keys: key ...".
	 */
	private static Intent sessionIntent(String address, String name) throws Exception {
		Launch.pcs(address + " " + name);
		Activity list = Launch.list().get();
		Launch.tile(list, name).performClick();
		return shadowOf(list).getNextStartedActivityForResult().intent;
	}

	private static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	private static void frame() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/**
	 * The down touch gives the player a point for the menu before the long click opens the menu as
	 * a list dialog; clickOnItem then picks the entry at that index.
	 */
	private static void menu(VideoPlayerActivity player, int item) {
		touch(player.videoView, MotionEvent.ACTION_DOWN, 30, 40);
		player.videoView.performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void connectsToThePcOfTheTile() throws Exception {
		VideoPlayerActivity player = Players.start(sessionIntent("session.local", "Desk"));

		assertFalse(player.isFinishing());
		TextView status = player.findViewById(R.id.status);
		assertEquals("Connected to Desk", status.getText().toString());
		assertEquals(1, PreferenceManager.getDefaultSharedPreferences(player).getInt("gcc", 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(View.GONE, status.getVisibility());
	}

	@Test
	public void closesWhenThePcIsNotFound() throws Exception {
		Intent intent = sessionIntent("gone.local", "Gone");
		// Extra "h" now holds the bytes of an address that no pcs() call registered, and the
		// player is expected to finish at once.
		intent.putExtra("h", "elsewhere.local".getBytes());
		assertTrue(Players.start(intent).isFinishing());
	}

	@Test
	public void backAsksAndThenDisconnects() throws Exception {
		VideoPlayerActivity player = Players.start(sessionIntent("back.local", "Back"));

		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		Launch.click(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(player.isFinishing());

		player.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Launch.click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
	}

	@Test
	public void sendsKeysToThePc() throws Exception {
		final VideoPlayerActivity player = Players.start(sessionIntent("keys.local", "Keys"));

		String printed = Launch.printed(new Runnable() {
			@Override
			public void run() {
				player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q, 0, 0, 0, 16));
				player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_Q, 0, 0, 0, 16));
			}
		});

		// Each line reads the name, the event kind, the scan code 16 given above, 113 as the
		// character code of 'q' (KEYCODE_Q itself is 45), then 1 for press and 0 for release.
		assertEquals("Keys: key 16 113 1\nKeys: key 16 113 0\n", printed);
	}

	@Test
	public void theMenuShowsTheKeyboardAndDisconnects() throws Exception {
		VideoPlayerActivity player = Players.start(sessionIntent("menu.local", "Menu"));

		// After entry 0, the down touch's point is in menuX and menuY; entry 2 ends the session.
		menu(player, 0);
		assertEquals(30, player.menuX);
		assertEquals(40, player.menuY);
		menu(player, 2);
		assertTrue(player.isFinishing());
	}

	@Test
	public void addsControlsThatSendTheirInput() throws Exception {
		final VideoPlayerActivity player = Players.start(sessionIntent("pad.local", "Pad"));
		// Entry 1 opens a second list. Picking its entry 0 and then its entry 15 is expected to
		// show buttons 0 and 16, and frame() lets posted work run before their sizes are read.
		menu(player, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		menu(player, 1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(15);
		frame();
		final View keyA = player.controlLayout.buttons[0].imageButton;
		final View dpad = player.controlLayout.buttons[16].imageButton;
		assertEquals(View.VISIBLE, keyA.getVisibility());
		assertEquals(View.VISIBLE, dpad.getVisibility());

		String printed = Launch.printed(new Runnable() {
			@Override
			public void run() {
				touch(keyA, MotionEvent.ACTION_DOWN, 1, 1);
				touch(keyA, MotionEvent.ACTION_UP, 1, 1);
				touch(dpad, MotionEvent.ACTION_DOWN, dpad.getWidth(), dpad.getHeight() / 2f);
				touch(dpad, MotionEvent.ACTION_UP, dpad.getWidth(), dpad.getHeight() / 2f);
			}
		});
		// Button 0 sends scan code 0 and character 97 ('a'). The pad is touched at its right edge
		// and half its height, which reads as axes 1.00 and 0.00; release reads as 0.00 0.00. Both
		// pad lines are tagged 16, like the pad's index in buttons.
		assertEquals("Pad: key 0 97 1\nPad: key 0 97 0\nPad: joystick 16 0 1.00 0.00\nPad: joystick 16 0 0.00 0.00\n", printed);

		player.onContextItemSelected(Launch.contextMenu(keyA).getItem(0));
		assertEquals(View.GONE, keyA.getVisibility());
		assertFalse(player.controlLayout.buttons[0].visible);
	}

	@Test
	public void appliesTheLayoutOfTheSessionsApp() throws Exception {
		Intent intent = sessionIntent("layout.local", "Layout").putExtra("j", "Gamepad");
		VideoPlayerActivity player = Players.start(intent);

		ControlLayout.OverlayButton dpad = player.controlLayout.buttons[16];
		assertTrue(dpad.visible);
		assertEquals(View.VISIBLE, dpad.imageButton.getVisibility());
		assertEquals(0.3f, dpad.size, 0.0001f);
		assertEquals(View.VISIBLE, player.controlLayout.buttons[4].imageButton.getVisibility());
		assertEquals(View.GONE, player.controlLayout.buttons[5].imageButton.getVisibility());
	}

	@Test
	public void layoutsApplyToTheirAppAndStayInTheView() throws Exception {
		VideoPlayerActivity player = Players.start(sessionIntent("xml.local", "Xml"));
		ControlLayout controls = player.controlLayout;
		// The inner handler is bound to this player's ControlLayout, so parsing changes
		// controls.buttons directly; targetApp picks the one <app> block that counts.
		ControlLayout.LayoutXmlHandler handler = controls.new LayoutXmlHandler();
		handler.targetApp = "Mine";
		String xml = "<layouts><app name=\"Other\"><button name=\"buttonA\"/></app>"
				+ "<app name=\"Mine\"><button name=\"buttonB\" left=\"0.95\" top=\"-1\" size=\"0.9\" opacity=\"0.5\"/>"
				+ "<button name=\"buttonX\" left=\"0.5\" size=\"0.01\"/><button name=\"buttonY\" visible=\"false\"/></app>"
				+ "<button name=\"buttonLB\"/></layouts>";
		SAXParserFactory factory = SAXParserFactory.newInstance();
		factory.setNamespaceAware(true);
		factory.newSAXParser().parse(new ByteArrayInputStream(xml.getBytes()), handler);

		// Read in order buttonA, B, X, Y and LB as buttons 4 to 8. buttonA under "Other" and
		// buttonLB outside any app leave buttons 4 and 8 hidden, and buttonY is hidden by its
		// attribute.
		assertFalse(controls.buttons[4].visible);
		ControlLayout.OverlayButton b = controls.buttons[5];
		assertTrue(b.visible);
		// Values are pulled into range: size 0.9 is capped at 0.5, left 0.95 is moved back to 0.5
		// so the right edge stays at 1.0, top -1 is raised to 0, and opacity is kept.
		assertEquals(0.5f, b.size, 0.0001f);
		assertEquals(0.5f, b.left, 0.0001f);
		assertEquals(0.0f, b.top, 0.0001f);
		assertEquals(0.5f, b.opacity, 0.0001f);
		ControlLayout.OverlayButton x = controls.buttons[6];
		assertEquals(0.05f, x.size, 0.0001f);
		assertEquals(0.5f, x.left, 0.0001f);
		assertFalse(controls.buttons[7].visible);
		assertFalse(controls.buttons[8].visible);
	}

	@Test
	public void thePickerCentresAControlOnTheMenuPointInsideTheView() throws Exception {
		VideoPlayerActivity player = Players.start(sessionIntent("pick.local", "Pick"));
		player.viewWidth = 1000;
		player.viewHeight = 500;
		ControlLayout.OverlayButton b = player.controlLayout.buttons[4];

		player.menuX = 500;
		player.menuY = 250;
		// onClick takes entry 0 of the array, button 4, and needs no dialog. From (500, 250) in
		// the 1000 by 500 view, both fractions are 0.5. Taking off half of a size of 0.1, the size
		// these numbers imply, gives 0.45 for each.
		new VideoPlayerActivity.ControlPicked(player, new Integer[] { 4 }).onClick(null, 0);
		assertTrue(b.visible);
		assertEquals(0.45f, b.left, 0.0001f);
		assertEquals(0.45f, b.top, 0.0001f);

		// From (10, 500): 0.01 - 0.05 is below 0, so left is 0; 1.0 - 0.05 = 0.95 would pass 1 -
		// 0.1, so top stops at 0.9.
		player.menuX = 10;
		player.menuY = 500;
		new VideoPlayerActivity.ControlPicked(player, new Integer[] { 4 }).onClick(null, 0);
		assertEquals(0.0f, b.left, 0.0001f);
		assertEquals(0.9f, b.top, 0.0001f);
	}
}
