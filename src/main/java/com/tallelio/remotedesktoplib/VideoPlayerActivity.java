/*
 * Runs one remote session. onCreate reads the PC's id, name and options from the intent, builds
 * the overlay controls and hands itself to NativeLib, whose callbacks JPasswordRequired, JError,
 * JConnected and JDisconnected drive the dialogs and the end of the screen. Keys, overlay buttons
 * and joysticks reach the engine through SendEvent and SendJoystickEvent. Each overlay control
 * keeps its position and size as fractions of the video view, and placeControl turns them into
 * pixels whenever onGlobalLayout sees the view's size change. A long press on the video opens a
 * menu to toggle the keyboard, add a hidden control at the pressed point, or disconnect.
 */
package com.tallelio.remotedesktoplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

// Session screen: shows a PC and sends it keys, gamepad input and the on-screen controls.
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener,
		View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Static, so it is not tied to one screen; the tests expect it to be true after the list opens
	 * a session from a tile.
	 */
	static boolean startedFromList;

	NativeLib client;
	/**
	 * The PC's id from the "h" extra; it is passed again to SetPw and Connect when a password is
	 * entered.
	 */
	byte[] serverId;
	String serverName;
	/**
	 * From the "c" extra; it is false when the extra is absent, and it is reused on every
	 * reconnect.
	 */
	boolean connectOptions;
	/**
	 * Set by onGlobalLayout and read by the session menu to choose between hiding and forcing the
	 * soft keyboard.
	 */
	boolean keyboardShown;
	MySurfaceView videoView;
	ControlLayout controlLayout;
	/**
	 * Pixel position of the last touch-down on the video view; ControlPicked centres a newly added
	 * control there.
	 */
	int menuX;
	int menuY;
	/**
	 * Size of the video view in pixels, zero until the first onGlobalLayout; every fraction in an
	 * OverlayButton is multiplied by these.
	 */
	int viewWidth;
	int viewHeight;

	private FrameLayout overlay;
	private TextView statusView;
	/**
	 * Index of the control whose context menu is open, taken from the view's id;
	 * onContextItemSelected hides that control.
	 */
	private int contextControl;

	/**
	 * Lists only the hidden controls. The picker's row position maps through indices to a button
	 * index, while drawableIds is indexed by button index and so covers every button.
	 */
	static void showControlPicker(VideoPlayerActivity activity) {
		ControlLayout.OverlayButton[] buttons = activity.controlLayout.buttons;
		List<Integer> hidden = new ArrayList<Integer>();
		int[] drawableIds = new int[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			drawableIds[i] = buttons[i].normalResId;
			if (!buttons[i].visible) {
				hidden.add(i);
			}
		}
		// The same array serves as the adapter's items and as its index map, so row n shows button
		// indices[n].
		Integer[] indices = hidden.toArray(new Integer[hidden.size()]);
		new AlertDialog.Builder(activity).setTitle("Add control")
				.setAdapter(new ControlPickerAdapter(activity, activity, indices, indices, drawableIds), new ControlPicked(activity, indices))
				.setNegativeButton("Cancel", new ControlPickerCancelled(activity)).show();
	}

	static void showButton(VideoPlayerActivity activity, ControlLayout.OverlayButton button) {
		activity.placeControl(button);
	}

	static void showDirectionalControl(VideoPlayerActivity activity, ControlLayout.OverlayButton button) {
		// the d-pad and the joysticks have no pressed-state image, so ControlLayout sets none
		button.imageButton.setImageResource(button.normalResId);
		activity.placeControl(button);
	}

	void showJoystick(ControlLayout.OverlayButton button) {
		showDirectionalControl(this, button);
	}

	/**
	 * Indices below 16 are plain buttons and 16 goes through showDirectionalControl; every higher
	 * index goes through showJoystick, which ends in the same call.
	 */
	private void showControl(int index) {
		ControlLayout.OverlayButton button = controlLayout.buttons[index];
		if (index < 16) {
			showButton(this, button);
		} else if (index == 16) {
			showDirectionalControl(this, button);
		} else {
			showJoystick(button);
		}
	}

	private void placeControl(ControlLayout.OverlayButton button) {
		// Width and height both use the one size fraction, each against its own axis: size 0.1 in
		// a 1920 by 1080 view gives a 192 by 108 pixel control.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (button.size * viewWidth), (int) (button.size * viewHeight));
		params.leftMargin = (int) (button.left * viewWidth);
		params.topMargin = (int) (button.top * viewHeight);
		button.imageButton.setLayoutParams(params);
		button.imageButton.setAlpha(button.opacity);
		button.imageButton.setVisibility(View.VISIBLE);
	}

	// Shows the controls that the session's app layout in assets/layouts.xml makes visible.
	private void applyLayout(CharSequence app) {
		// With no app extra, no layout is read and every control stays hidden.
		if (app == null) {
			return;
		}
		ControlLayout.LayoutXmlHandler handler = controlLayout.new LayoutXmlHandler();
		handler.targetApp = app.toString();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(getAssets().open("layouts.xml"), handler);
		} catch (Exception e) {
			// A failed parse is only logged; the loop below still shows whatever buttons are
			// marked visible.
			DebugLog.logError("layout");
		}
		// Called from onCreate, when viewWidth and viewHeight are still zero, so these controls
		// are placed at zero size until onGlobalLayout places them again.
		for (int i = 0; i < controlLayout.buttons.length; i++) {
			if (controlLayout.buttons[i].visible) {
				showControl(i);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.player);

		Bundle extras = getIntent().getExtras();
		serverId = extras.getByteArray("h");
		serverName = extras.getCharSequence("f").toString();
		connectOptions = extras.getBoolean("c");

		videoView = (MySurfaceView) findViewById(R.id.videoView);
		overlay = (FrameLayout) findViewById(R.id.overlay);
		statusView = (TextView) findViewById(R.id.status);
		statusView.setText("Connecting to " + serverName);
		videoView.getHolder().addCallback(this);
		videoView.setOnTouchListener(this);
		videoView.setOnLongClickListener(this);
		videoView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		controlLayout = new ControlLayout(this, this);
		// Every control starts hidden and shares this activity as its touch listener; onTouch
		// tells them apart from the video view by identity.
		for (ControlLayout.OverlayButton button : controlLayout.buttons) {
			button.imageButton.setVisibility(View.GONE);
			button.imageButton.setOnTouchListener(this);
			overlay.addView(button.imageButton);
		}
		applyLayout(extras.getCharSequence("j"));

		client = new NativeLib();
		client.SetActivity(this);
		// A false result from Connect closes the screen at once.
		if (!client.Connect(this, serverId, serverName, connectOptions)) {
			finish();
		}
	}

	// The engine asks for the PC's password.
	public void JPasswordRequired() {
		// The field hides the typed characters. Ok stores the password and reconnects, and Cancel
		// only closes the dialog.
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle("Password:").setView(input)
				.setPositiveButton("Ok", new PasswordEntered(this, input))
				.setNegativeButton("Cancel", new PasswordCancelled(this)).show();
	}

	public void JError(String text) {
		// Ok and a cancel, such as back or a touch outside, both finish the screen.
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton("Ok", new ErrorConfirmed(this))
				.setOnCancelListener(new ErrorCancelled(this)).show();
	}

	public void JConnected() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Counts successful connections in the default preferences under "gcc".
		prefs.edit().putInt("gcc", prefs.getInt("gcc", 0) + 1).apply();
		statusView.setText("Connected to " + serverName);
		// The status line disappears 3000 ms after connecting.
		statusView.postDelayed(new StatusHider(this, statusView), 3000);
	}

	public void JDisconnected() {
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The VR settings are stored as strings, so the mode and the distance are parsed here,
		// with defaults of 0 and 60 when unset.
		client.AttachSurface(holder.getSurface(), 0, 0, Integer.parseInt(prefs.getString("preferences_vrmode", "0")),
				Float.parseFloat(prefs.getString("preferences_dist", "60")), prefs.getBoolean("preferences_vr", false));
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		client.DetachSurface();
	}

	@Override
	public void onGlobalLayout() {
		View root = videoView.getRootView();
		Rect visible = new Rect();
		root.getWindowVisibleDisplayFrame(visible);
		// The keyboard counts as shown when more than a quarter of the root view is hidden: a root
		// 2000 pixels high with a 1200-pixel visible frame hides 800, which is above 500.
		keyboardShown = root.getHeight() - visible.height() > root.getHeight() / 4;
		// Controls are placed again only on a size change, which also covers the first layout
		// after onCreate placed them at zero size.
		if (videoView.getWidth() != viewWidth || videoView.getHeight() != viewHeight) {
			viewWidth = videoView.getWidth();
			viewHeight = videoView.getHeight();
			for (ControlLayout.OverlayButton button : controlLayout.buttons) {
				if (button.visible) {
					placeControl(button);
				}
			}
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getActionMasked();
		// Touches on the video only record the press point for the add-control menu; returning
		// false lets the view's own handling, including the long press, carry on.
		if (v == videoView) {
			if (action == MotionEvent.ACTION_DOWN) {
				menuX = (int) event.getX();
				menuY = (int) event.getY();
			}
			return false;
		}
		// A control's view id is used as its index in controlLayout.buttons, so each button view
		// needs an id equal to its index.
		ControlLayout.OverlayButton button = controlLayout.buttons[v.getId()];
		boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		// Controls with a key code send a press on down and a release on up or cancel; moves are
		// ignored.
		if (button.keyCode != 0) {
			if (action == MotionEvent.ACTION_DOWN || released) {
				client.SendEvent(0, button.keyCode, released ? 0 : 1);
			}
		} else {
			// The touch is mapped across the control to -1..1 and then scaled: x 75 on a 100-pixel
			// control gives 0.5, and a sensitivity of 2 makes that 1.0. A release sends 0,0 to
			// recentre.
			float x = released ? 0.0f : (2.0f * event.getX() / v.getWidth() - 1.0f) * button.joystickSensitivity;
			float y = released ? 0.0f : (2.0f * event.getY() / v.getHeight() - 1.0f) * button.joystickSensitivity;
			// The view id doubles as the joystick number.
			client.SendJoystickEvent(v.getId(), false, x, y);
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		// The item order matters, because SessionMenuChoice acts on positions 0, 1 and 2.
		new AlertDialog.Builder(this).setItems(new CharSequence[] { "Keyboard", "Add control", "Disconnect" }, new SessionMenuChoice(this)).show();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		// The view id is kept as a button index for onContextItemSelected, which serves the menu's
		// single item.
		contextControl = v.getId();
		menu.add(0, 0, 0, "Hide control");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Whatever item was chosen, the control is hidden; clearing visible makes later layouts
		// and the picker treat it as hidden.
		ControlLayout.OverlayButton button = controlLayout.buttons[contextControl];
		button.visible = false;
		button.imageButton.setVisibility(View.GONE);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks before disconnecting and is never sent to the PC.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage("Disconnect?").setPositiveButton("Yes", new DisconnectConfirmed(this))
					.setNegativeButton("No", new DisconnectDeclined(this)).show();
			return true;
		}
		// Other keys go to the PC as a scan code and a Unicode character, with 1 for down;
		// returning true keeps the system from acting on them.
		client.SendEvent(event.getScanCode(), event.getUnicodeChar(), 1);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			// Back's key-up is held back too, to match onKeyDown.
			client.SendEvent(event.getScanCode(), event.getUnicodeChar(), 0);
		}
		return true;
	}

	static final class PasswordEntered implements DialogInterface.OnClickListener {
		final VideoPlayerActivity activity;
		/**
		 * The dialog's field, read only when Ok is clicked.
		 */
		final EditText text;

		PasswordEntered(VideoPlayerActivity activity, EditText text) {
			this.activity = activity;
			this.text = text;
		}

		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
			// Stores the typed password for the server before connecting. If Connect returns
			// false, the player closes.
			this.activity.client.SetPw(this.activity.serverId, this.text.getText().toString());
			if (!this.activity.client.Connect(this.activity, this.activity.serverId, this.activity.serverName, this.activity.connectOptions))
				this.activity.finish();
		}
	}

	static final class ErrorConfirmed implements DialogInterface.OnClickListener {
		final VideoPlayerActivity activity;

		ErrorConfirmed(VideoPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
			this.activity.finish();
		}
	}

	static final class ErrorCancelled implements DialogInterface.OnCancelListener {
		final VideoPlayerActivity activity;

		ErrorCancelled(VideoPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onCancel(DialogInterface dialog) {
			this.activity.finish();
		}
	}

	/**
	 * Cancel leaves the screen open with no connect attempt.
	 */
	static final class PasswordCancelled implements DialogInterface.OnClickListener {
		PasswordCancelled(VideoPlayerActivity activity) {
		}

		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
		}
	}

	static final class SessionMenuChoice implements DialogInterface.OnClickListener {
		final VideoPlayerActivity activity;

		SessionMenuChoice(VideoPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// Index 0 toggles the soft keyboard, 1 shows the control picker, and 2 disconnects. Any
			// other index is ignored.
			if (which == 0) {
				InputMethodManager imm = (InputMethodManager) this.activity.getSystemService(Context.INPUT_METHOD_SERVICE);

				// keyboardShown comes from onGlobalLayout; when it is false, the keyboard is
				// forced open with SHOW_FORCED.
				if (this.activity.keyboardShown)
					imm.hideSoftInputFromWindow(this.activity.videoView.getWindowToken(), 0);
				else
					imm.toggleSoftInputFromWindow(this.activity.videoView.getWindowToken(), InputMethodManager.SHOW_FORCED, 0);
			} else if (which == 1) {
				VideoPlayerActivity.showControlPicker(this.activity);
			} else if (which == 2) {
				FlurryAgent.logEvent("back");
				// The screen is not finished here; finishing is left to JDisconnected.
				this.activity.client.Disconnect();
			}
		}
	}

	static final class DisconnectConfirmed implements DialogInterface.OnClickListener {
		final VideoPlayerActivity activity;

		DisconnectConfirmed(VideoPlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
			// Logged under the same "back" event as the menu's Disconnect.
			FlurryAgent.logEvent("back");
			this.activity.client.Disconnect();
		}
	}

	static final class DisconnectDeclined implements DialogInterface.OnClickListener {
		DisconnectDeclined(VideoPlayerActivity activity) {
		}

		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
		}
	}

	/**
	 * The items are button indices; getView replaces the default text, the index itself, with the
	 * button's label and a 50 dp icon.
	 */
	static final class ControlPickerAdapter extends ArrayAdapter<Integer> {
		final VideoPlayerActivity activity;
		final Integer[] indices;
		final int[] drawableIds;

		ControlPickerAdapter(VideoPlayerActivity activity, Context context, Integer[] items, Integer[] indices, int[] drawableIds) {
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
			this.activity = activity;
			this.indices = indices;
			this.drawableIds = drawableIds;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			TextView tv = (TextView) view.findViewById(android.R.id.text1);
			tv.setText(this.activity.controlLayout.buttons[this.indices[position].intValue()].label);

			// The control's image must be a BitmapDrawable for this cast.
			Bitmap b = ((BitmapDrawable) ContextCompat.getDrawable(this.activity, this.drawableIds[this.indices[position].intValue()])).getBitmap();
			float scale = this.activity.getResources().getDisplayMetrics().density;
			// Converts density-independent pixels and rounds to the nearest pixel: density 2 gives
			// 50 * 2 + 0.5 = 100.5, so 100 pixels.
			int size = (int) (50.0F * scale + 0.5F);
			b = Bitmap.createScaledBitmap(b, size, size, true);

			tv.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(this.activity.getResources(), b), null, null, null);

			tv.setCompoundDrawablePadding((int) (5.0F * this.activity.getResources().getDisplayMetrics().density + 0.5F));
			return view;
		}
	}

	static final class ControlPicked implements DialogInterface.OnClickListener {
		final VideoPlayerActivity activity;
		final Integer[] indices;

		ControlPicked(VideoPlayerActivity activity, Integer[] indices) {
			this.activity = activity;
			this.indices = indices;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			// The dialog reports the row position, and indices turns it back into the button
			// index.
			int index = this.indices[which];
			this.activity.controlLayout.buttons[index].visible = true;
			// A newly added control always starts at 70% opacity, whatever it had before.
			this.activity.controlLayout.buttons[index].opacity = 0.7F;
			// The control is centred on the long-press point and clamped inside the view. With
			// size 0.25, menuX 100 in a 1000-pixel view gives 0.1 - 0.125 = -0.025, which clamps
			// to 0. menuY 900 in 1000 gives 0.775, and since 0.775 + 0.25 > 1, top becomes 0.75.
			this.activity.controlLayout.buttons[index].left = ((float) this.activity.menuX / this.activity.viewWidth - this.activity.controlLayout.buttons[index].size / 2.0F);
			if (this.activity.controlLayout.buttons[index].left < 0.0F) {
				this.activity.controlLayout.buttons[index].left = 0.0F;
			} else if (this.activity.controlLayout.buttons[index].left + this.activity.controlLayout.buttons[index].size > 1.0F) {
				this.activity.controlLayout.buttons[index].left = (1.0F - this.activity.controlLayout.buttons[index].size);
			}
			this.activity.controlLayout.buttons[index].top = ((float) this.activity.menuY / this.activity.viewHeight - this.activity.controlLayout.buttons[index].size / 2.0F);
			if (this.activity.controlLayout.buttons[index].top < 0.0F) {
				this.activity.controlLayout.buttons[index].top = 0.0F;
			} else if (this.activity.controlLayout.buttons[index].top + this.activity.controlLayout.buttons[index].size > 1.0F) {
				this.activity.controlLayout.buttons[index].top = (1.0F - this.activity.controlLayout.buttons[index].size);
			}

			// Same dispatch as showControl, with 17 and 18 going to showJoystick.
			if (index < 16) {
				VideoPlayerActivity.showButton(this.activity, this.activity.controlLayout.buttons[index]);
			} else if (index == 16) {
				VideoPlayerActivity.showDirectionalControl(this.activity, this.activity.controlLayout.buttons[index]);
			} else if (index <= 18)
				this.activity.showJoystick(this.activity.controlLayout.buttons[index]);
		}
	}

	static final class ControlPickerCancelled implements DialogInterface.OnClickListener {
		ControlPickerCancelled(VideoPlayerActivity activity) {
		}

		@Override
		public final void onClick(DialogInterface dialog, int whichButton) {
		}
	}

	static final class StatusHider implements Runnable {
		final TextView view;

		StatusHider(VideoPlayerActivity activity, TextView view) {
			this.view = view;
		}

		@Override
		public final void run() {
			// Hides the status text when this runnable runs.
			this.view.setVisibility(View.GONE);
		}
	}
}
