package com.tallelio.remotedesktoplib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

// Session screen: shows a PC and sends it keys, gamepad input and the on-screen controls.
public class VideoPlayerActivity extends Activity implements SurfaceHolder.Callback, View.OnTouchListener,
		View.OnLongClickListener, ViewTreeObserver.OnGlobalLayoutListener {

	static boolean startedFromList;

	NativeLib client;
	byte[] serverAddress;
	String serverPort;
	boolean connectOptions;
	boolean keyboardShown;
	MySurfaceView videoView;
	ControlLayout controlLayout;
	int menuX;
	int menuY;
	int viewWidth;
	int viewHeight;

	private FrameLayout overlay;
	private TextView statusView;
	private int contextControl;

	static void access$700(VideoPlayerActivity activity) {
		ControlLayout.OverlayButton[] buttons = activity.controlLayout.buttons;
		List<Integer> hidden = new ArrayList<Integer>();
		int[] drawableIds = new int[buttons.length];
		for (int i = 0; i < buttons.length; i++) {
			drawableIds[i] = buttons[i].normalResId;
			if (!buttons[i].visible) {
				hidden.add(i);
			}
		}
		Integer[] indices = hidden.toArray(new Integer[hidden.size()]);
		new AlertDialog.Builder(activity).setTitle("Add control")
				.setAdapter(new VideoPlayerActivity$24(activity, activity, indices, indices, drawableIds), new VideoPlayerActivity$25(activity, indices))
				.setNegativeButton("Cancel", new VideoPlayerActivity$26(activity)).show();
	}

	static void access$2900(VideoPlayerActivity activity, ControlLayout.OverlayButton button) {
		activity.placeControl(button);
	}

	static void access$3500(VideoPlayerActivity activity, ControlLayout.OverlayButton button) {
		// the d-pad and the joysticks have no pressed-state image, so ControlLayout sets none
		button.imageButton.setImageResource(button.normalResId);
		activity.placeControl(button);
	}

	void showJoystick(ControlLayout.OverlayButton button) {
		access$3500(this, button);
	}

	private void showControl(int index) {
		ControlLayout.OverlayButton button = controlLayout.buttons[index];
		if (index < 16) {
			access$2900(this, button);
		} else if (index == 16) {
			access$3500(this, button);
		} else {
			showJoystick(button);
		}
	}

	private void placeControl(ControlLayout.OverlayButton button) {
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (button.size * viewWidth), (int) (button.size * viewHeight));
		params.leftMargin = (int) (button.left * viewWidth);
		params.topMargin = (int) (button.top * viewHeight);
		button.imageButton.setLayoutParams(params);
		button.imageButton.setAlpha(button.opacity);
		button.imageButton.setVisibility(View.VISIBLE);
	}

	// Shows the controls that the session's app layout in assets/layouts.xml makes visible.
	private void applyLayout(CharSequence app) {
		if (app == null) {
			return;
		}
		ControlLayout.LayoutXmlHandler handler = controlLayout.new LayoutXmlHandler((byte) 0);
		handler.targetApp = app.toString();
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(getAssets().open("layouts.xml"), handler);
		} catch (Exception e) {
			DebugLog.logError("layout");
		}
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
		serverAddress = extras.getByteArray("h");
		serverPort = extras.getCharSequence("f").toString();
		connectOptions = extras.getBoolean("c");

		videoView = (MySurfaceView) findViewById(R.id.videoView);
		overlay = (FrameLayout) findViewById(R.id.overlay);
		statusView = (TextView) findViewById(R.id.status);
		statusView.setText("Connecting to " + serverPort);
		videoView.getHolder().addCallback(this);
		videoView.setOnTouchListener(this);
		videoView.setOnLongClickListener(this);
		videoView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		controlLayout = new ControlLayout(this, this);
		for (ControlLayout.OverlayButton button : controlLayout.buttons) {
			button.imageButton.setVisibility(View.GONE);
			button.imageButton.setOnTouchListener(this);
			overlay.addView(button.imageButton);
		}
		applyLayout(extras.getCharSequence("j"));

		client = new NativeLib();
		client.SetActivity(this);
		if (!client.Connect(this, serverAddress, serverPort, connectOptions)) {
			finish();
		}
	}

	// The engine asks for the PC's password.
	public void JPasswordRequired() {
		EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		new AlertDialog.Builder(this).setTitle("Password:").setView(input)
				.setPositiveButton("Ok", new VideoPlayerActivity$16(this, input))
				.setNegativeButton("Cancel", new VideoPlayerActivity$19(this)).show();
	}

	public void JError(String text) {
		new AlertDialog.Builder(this).setMessage(text).setPositiveButton("Ok", new VideoPlayerActivity$17(this))
				.setOnCancelListener(new VideoPlayerActivity$18(this)).show();
	}

	public void JConnected() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		prefs.edit().putInt("gcc", prefs.getInt("gcc", 0) + 1).apply();
		statusView.setText("Connected to " + serverPort);
		statusView.postDelayed(new VideoPlayerActivity$27(this, statusView), 3000);
	}

	public void JDisconnected() {
		finish();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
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
		keyboardShown = root.getHeight() - visible.height() > root.getHeight() / 4;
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
		if (v == videoView) {
			if (action == MotionEvent.ACTION_DOWN) {
				menuX = (int) event.getX();
				menuY = (int) event.getY();
			}
			return false;
		}
		ControlLayout.OverlayButton button = controlLayout.buttons[v.getId()];
		boolean released = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL;
		if (button.keyCode != 0) {
			if (action == MotionEvent.ACTION_DOWN || released) {
				client.SendEvent(0, button.keyCode, released ? 0 : 1);
			}
		} else {
			float x = released ? 0.0f : (2.0f * event.getX() / v.getWidth() - 1.0f) * button.joystickSensitivity;
			float y = released ? 0.0f : (2.0f * event.getY() / v.getHeight() - 1.0f) * button.joystickSensitivity;
			client.SendJoystickEvent(v.getId(), false, x, y);
		}
		return false;
	}

	@Override
	public boolean onLongClick(View v) {
		new AlertDialog.Builder(this).setItems(new CharSequence[] { "Keyboard", "Add control", "Disconnect" }, new VideoPlayerActivity$20(this)).show();
		return true;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		contextControl = v.getId();
		menu.add(0, 0, 0, "Hide control");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ControlLayout.OverlayButton button = controlLayout.buttons[contextControl];
		button.visible = false;
		button.imageButton.setVisibility(View.GONE);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(this).setMessage("Disconnect?").setPositiveButton("Yes", new VideoPlayerActivity$21(this))
					.setNegativeButton("No", new VideoPlayerActivity$22(this)).show();
			return true;
		}
		client.SendEvent(event.getScanCode(), event.getUnicodeChar(), 1);
		return true;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK) {
			client.SendEvent(event.getScanCode(), event.getUnicodeChar(), 0);
		}
		return true;
	}
}
