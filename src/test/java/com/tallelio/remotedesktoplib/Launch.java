package com.tallelio.remotedesktoplib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.vending.billing.PlayStoreBillingService;
import com.tallelio.remotedesktop.RemoteDesktopGoogleActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's screens as the host and the launcher do. Native engine state lives as long as
 * the test JVM, so each test names PCs of its own.
 */
final class Launch {

	/** Writes the PCs that the engine stand-in reaches, "address name [password]" a line. */
	static void pcs(String... lines) throws IOException {
		// The path comes from REMOTE_DESKTOP_PCS, and Paths.get throws if the variable is unset.
		// The file is overwritten each call and ends with a newline.
		Files.write(Paths.get(System.getenv("REMOTE_DESKTOP_PCS")), (String.join("\n", lines) + "\n").getBytes());
	}

	static ActivityController<RemoteDesktopGoogleActivity> list() {
		return list(new PlayStoreBillingService());
	}

	/**
	 * Starts the list from the launcher, on an engine with no client running, as in a new process.
	 * The host's part: the Play Store's billing stand-in answers the app's bind intent.
	 */
	static ActivityController<RemoteDesktopGoogleActivity> list(PlayStoreBillingService store) {
		// Stops any client an earlier test left running, because engine state outlives each test.
		new NativeLib().ClientStop();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), store);
		return Robolectric.buildActivity(RemoteDesktopGoogleActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/**
	 * Expects every table child to be a TableRow holding only Buttons. Any other view throws
	 * ClassCastException.
	 */
	static List<List<Button>> rows(Activity list) {
		TableLayout table = list.findViewById(R.id.tableLayout);
		List<List<Button>> rows = new ArrayList<List<Button>>();
		for (int i = 0; i < table.getChildCount(); i++) {
			TableRow row = (TableRow) table.getChildAt(i);
			List<Button> tiles = new ArrayList<Button>();
			for (int j = 0; j < row.getChildCount(); j++) {
				tiles.add((Button) row.getChildAt(j));
			}
			rows.add(tiles);
		}
		return rows;
	}

	/**
	 * Returns the first tile whose text matches exactly, or null.
	 */
	static Button tile(Activity list, String name) {
		for (List<Button> row : rows(list)) {
			for (Button tile : row) {
				if (tile.getText().toString().equals(name)) {
					return tile;
				}
			}
		}
		return null;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling the main looper runs whatever the click posted before the test checks the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The context menu that a long press on the view opens, built as the framework builds it. */
	static ContextMenuBuilder contextMenu(View view) {
		ContextMenuBuilder menu = new ContextMenuBuilder(view.getContext());
		view.createContextMenu(menu);
		return menu;
	}

	/** What the engine stand-in prints (what the PC receives) while the action runs. */
	static String printed(Runnable action) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Autoflush sends each println straight into the buffer.
		System.setOut(new PrintStream(bytes, true));
		try {
			action.run();
		} finally {
			// Restored in finally, so an action that throws does not leave System.out captured.
			System.setOut(out);
		}
		return bytes.toString();
	}
}
