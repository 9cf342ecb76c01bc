/*
 * Drives the PC list screen through Robolectric. Each test writes the PCs the engine can reach
 * with Launch.pcs, may preset the saved client configuration under "pcc", and starts the list as
 * the launcher does. It then checks the tiles and their images, the context and options menus, and
 * the intents sent to the session and other screens.
 */
package com.tallelio.remotedesktoplib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.tallelio.remotedesktop.RemoteDesktopGoogleActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class RemoteDesktopActivityTest {

	/**
	 * Index 1 of the compound drawables is the top one, where the tile shows its image.
	 */
	private static int imageOf(Button tile) {
		return shadowOf(tile.getCompoundDrawables()[1]).getCreatedFromResId();
	}

	private static List<Integer> rowSizes(Activity list) {
		List<Integer> sizes = new ArrayList<Integer>();
		for (List<Button> row : Launch.rows(list)) {
			sizes.add(row.size());
		}
		return sizes;
	}

	// The engine's client configuration, kept by the list under "pcc".
	private static SharedPreferences listPrefs() {
		// The list keeps its preferences in a private file named after the activity, apart from
		// the default preferences the session screen writes.
		return RuntimeEnvironment.getApplication().getSharedPreferences("RemoteDesktopGoogleActivity", Context.MODE_PRIVATE);
	}

	private static boolean visible(ContextMenuBuilder menu, int id) {
		return menu.findItem(id).isVisible();
	}

	@Test
	public void startsTheEngineWithTheSavedClientConfiguration() throws Exception {
		Launch.pcs("start.local Preset sesame");
		// The saved configuration already holds the password, so the tile of a PC with a password
		// shows the plain server image.
		listPrefs().edit().putString("pcc", ConfigCodec.encode("start.local\tsesame\n".getBytes())).commit();

		Activity list = Launch.list().get();

		assertEquals(R.drawable.server, imageOf(Launch.tile(list, "Preset")));
	}

	@Test
	public void showsTheFoundPcsAsTiles() throws Exception {
		// The .lan PC is expected not to be found by the search, so it gets no tile.
		Launch.pcs("find1.local Alpha", "find2.local Beta pw", "find3.lan Gamma");

		Activity list = Launch.list().get();

		assertEquals(View.VISIBLE, list.findViewById(R.id.scrollView).getVisibility());
		assertEquals(R.drawable.server, imageOf(Launch.tile(list, "Alpha")));
		assertEquals(R.drawable.server_locked, imageOf(Launch.tile(list, "Beta")));
		assertNull(Launch.tile(list, "Gamma"));
	}

	@Test
	public void saysWhyWhenNoPcIsFound() throws Exception {
		Launch.pcs("hidden.lan Hidden");

		Activity list = Launch.list().get();

		// With only an unfound PC, the error view replaces the scroll view.
		assertEquals(View.VISIBLE, list.findViewById(R.id.error_view).getVisibility());
		assertEquals(View.GONE, list.findViewById(R.id.scrollView).getVisibility());
		TextView text = list.findViewById(R.id.error_view_left);
		assertTrue(text.getText().toString(), text.getText().toString().startsWith("No computers found"));
	}

	@Test
	public void aResumeLooksForTheNetworkAgain() throws Exception {
		Launch.pcs("resume.local Resumed");
		ActivityController<RemoteDesktopGoogleActivity> list = Launch.list();
		Field address = RemoteDesktopActivity.class.getDeclaredField("localAddress");
		address.setAccessible(true);
		byte[] left = new byte[16]; // the address on a Wi-Fi that the device has since left
		address.set(list.get(), left);

		// assertNotSame checks identity, so resume must put in a new array, not refill the old
		// one.
		list.pause().resume();

		assertNotSame(left, address.get(list.get()));
	}

	private static void connectTo(Activity list, String address) {
		// Options item id 2 opens the address dialog, as the title check confirms.
		shadowOf(list).clickMenuItem(2);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Connect to address:", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText(address);
		Launch.click(dialog, DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void addsAPcByItsAddress() throws Exception {
		Launch.pcs("added0.local Known", "added1.lan Added");
		Activity list = Launch.list().get();

		// An address that no PC answers adds no tile, leaving one row with the found PC.
		connectTo(list, "nobody.lan");
		assertEquals(Arrays.asList(1), rowSizes(list));

		// A PC the search missed appears once its address is entered.
		connectTo(list, "added1.lan");
		assertEquals("Added", Launch.tile(list, "Added").getText().toString());
	}

	@Test
	public void aTileOpensASessionWithThePc() throws Exception {
		Launch.pcs("open.local Opened");
		Activity list = Launch.list().get();

		Launch.tile(list, "Opened").performClick();

		Intent intent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		// The address goes as bytes under "h", the name under "f", and "c" is true.
		assertEquals("open.local", new String(intent.getByteArrayExtra("h")));
		assertEquals("Opened", intent.getCharSequenceExtra("f").toString());
		assertTrue(intent.getBooleanExtra("c", false));
		assertTrue(VideoPlayerActivity.startedFromList);
	}

	@Test
	public void savedPasswordsOutliveARestartUntilRemoved() throws Exception {
		Launch.pcs("saved.local Saved secret");
		Activity list = Launch.list().get();
		Button tile = Launch.tile(list, "Saved");
		assertEquals(R.drawable.server_locked, imageOf(tile));
		assertFalse(visible(Launch.contextMenu(tile), R.id.remove));

		// The session asks the password and the engine keeps it.
		tile.performClick();
		Players.start(shadowOf(list).getNextStartedActivityForResult().intent);
		Players.answerPassword("secret");
		// Item 4 exits the list, which finishes it and saves a configuration that now names the
		// PC.
		shadowOf(list).clickMenuItem(4);
		assertTrue(list.isFinishing());
		assertTrue(new String(ConfigCodec.decode(listPrefs().getString("pcc", null))).contains("saved.local"));

		// After the restart, the kept password unlocks the tile and offers Connect; removing it
		// and leaving with back saves again, so the next start shows the lock.
		list = Launch.list().get();
		tile = Launch.tile(list, "Saved");
		assertEquals(R.drawable.server, imageOf(tile));
		ContextMenuBuilder menu = Launch.contextMenu(tile);
		assertTrue(visible(menu, R.id.connect));
		list.onContextItemSelected(menu.findItem(R.id.remove));
		list.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(list.isFinishing());

		list = Launch.list().get();
		assertEquals(R.drawable.server_locked, imageOf(Launch.tile(list, "Saved")));
	}

	@Test
	public void theOptionsMenuOffersSettingsHelpVersionAndExit() throws Exception {
		Launch.pcs("menu.local Menu");
		RemoteDesktopGoogleActivity list = Launch.list().get();
		Menu menu = new RoboMenu(list);
		list.onCreateOptionsMenu(menu);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < menu.size(); i++) {
			titles.add(menu.getItem(i).getTitle().toString());
		}
		// The titles are in display order, which differs from the item ids used below: 1 is
		// Settings, 3 is Help and 4 is Exit.
		assertEquals(Arrays.asList("New connection", "Help", "Settings", "Version 1.0", "Exit"), titles);

		shadowOf(list).clickMenuItem(1);
		assertEquals(PreferencesActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());
		shadowOf(list).clickMenuItem(3);
		assertEquals(HelpActivity.class.getName(), shadowOf(list).getNextStartedActivityForResult().intent.getComponent().getClassName());

		// Exit stops the engine: a session can no longer start.
		shadowOf(list).clickMenuItem(4);
		assertTrue(list.isFinishing());
		// No "c" extra is given, so connectOptions is false.
		Intent session = new Intent().putExtra("h", "menu.local".getBytes()).putExtra("f", "Menu");
		VideoPlayerActivity player = Players.start(session);
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("The client is not running.", shadowOf(error).getMessage().toString());
		Launch.click(error, DialogInterface.BUTTON_POSITIVE);
		assertTrue(player.isFinishing());
	}

	@Test
	public void aNarrowScreenHasATileARow() throws Exception {
		Launch.pcs("tile1.local One", "tile2.local Two");
		assertEquals(Arrays.asList(1, 1), rowSizes(Launch.list().get()));
	}

	@Test
	@Config(qualifiers = "land")
	public void wideRowsLeaveNoLoneTile() throws Exception {
		Launch.pcs("wide1.local A", "wide2.local B", "wide3.local C", "wide4.local D");
		// Four tiles fit one landscape row; five split 3 and 2 rather than leaving one alone.
		assertEquals(Arrays.asList(4), rowSizes(Launch.list().get()));
		Launch.pcs("wide1.local A", "wide2.local B", "wide3.local C", "wide4.local D", "wide5.local E");
		assertEquals(Arrays.asList(3, 2), rowSizes(Launch.list().get()));
	}

	@Test
	public void theContextMenuFollowsTheStatus() throws Exception {
		// Open has no password, Saved has one kept in the configuration, and Locked has one that
		// the list does not know.
		Launch.pcs("menu0.local Open", "menu1.local Saved pw", "menu2.local Locked pw");
		listPrefs().edit().putString("pcc", ConfigCodec.encode("menu1.local\tpw\n".getBytes())).commit();
		Activity list = Launch.list().get();

		ContextMenuBuilder open = Launch.contextMenu(Launch.tile(list, "Open"));
		ContextMenuBuilder saved = Launch.contextMenu(Launch.tile(list, "Saved"));
		ContextMenuBuilder locked = Launch.contextMenu(Launch.tile(list, "Locked"));
		// Only a PC with a kept password offers Connect and Remove; none of the three offers Set
		// password.
		assertFalse(visible(open, R.id.connect) || visible(open, R.id.remove) || visible(open, R.id.set_password));
		assertTrue(visible(saved, R.id.connect) && visible(saved, R.id.remove));
		assertFalse(visible(saved, R.id.set_password));
		assertFalse(visible(locked, R.id.connect) || visible(locked, R.id.remove) || visible(locked, R.id.set_password));
	}

	@Test
	public void routesTheResultCodesOfTheOtherScreens() throws Exception {
		Launch.pcs("route.local Route");
		RemoteDesktopGoogleActivity list = Launch.list().get();
		String[] screens = { PreferencesActivity.class.getName(), ProActivity.class.getName(), HelpActivity.class.getName() };
		// Request codes 2 to 4, answered with a result code equal to the request, start
		// Preferences, Pro and Help again with extra "a" set; RESULT_OK starts nothing.
		for (int code = 2; code <= 4; code++) {
			list.onActivityResult(code, code, null);
			Intent started = shadowOf(list).getNextStartedActivityForResult().intent;
			assertEquals(screens[code - 2], started.getComponent().getClassName());
			assertTrue(started.getBooleanExtra("a", false));
		}
		list.onActivityResult(2, Activity.RESULT_OK, null);
		assertNull(shadowOf(list).getNextStartedActivityForResult());
	}

	@Test
	public void readsResponseCodesOfEitherType() {
		Bundle bundle = new Bundle();
		// A bundle without RESPONSE_CODE reads as 0.
		assertEquals(0, RemoteDesktopActivity.getResponseCode(bundle));
		bundle.putInt("RESPONSE_CODE", 7);
		assertEquals(7, RemoteDesktopActivity.getResponseCode(bundle));
		// putLong replaces the int under the same key, and the long is read as an int; ProActivity
		// reads the same from an intent's extras.
		bundle.putLong("RESPONSE_CODE", 5L);
		assertEquals(5, RemoteDesktopActivity.getResponseCode(bundle));
		assertEquals(5, ProActivity.getResponseCode(new Intent().putExtras(bundle)));
		// A string value must raise a RuntimeException in both readers.
		bundle.putString("RESPONSE_CODE", "5");
		try {
			RemoteDesktopActivity.getResponseCode(bundle);
			throw new AssertionError("a string response code was read");
		} catch (RuntimeException expected) {
		}
		try {
			ProActivity.getResponseCode(new Intent().putExtras(bundle));
			throw new AssertionError("a string response code was read");
		} catch (RuntimeException expected) {
		}
	}
}
