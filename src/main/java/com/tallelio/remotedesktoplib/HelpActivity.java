/*
 * Shows bundled HTML help in a full-screen web view under a row of navigation buttons, and each
 * enabled button finishes the activity with its own result code for the caller to act on. The
 * settings button is hidden when the manufacturer matches the name checked below and KINOCONSOLE
 * is false. onResume sets the title suffix from stored preferences and sets the buy button's
 * visibility from the launching intent.
 */
package com.tallelio.remotedesktoplib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

// Displays help screen.
public final class HelpActivity extends Activity {
	private WebView webView;
	private Button buyButton;
	private boolean amazonDevice;
	
	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.help);
		
		// Allow all operations on the main thread.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		// Check whether we're running on the Amazon platform. 
		if ("Amazon".equals(Build.MANUFACTURER)) {
			amazonDevice = true;
		}
		
		webView = (WebView) findViewById(R.id.help_contents);
		webView.loadUrl("file:///android_asset/help/index.html");
		
		Button button = (Button) this.findViewById(R.id.buttonList);
		button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				// Result codes: list gives RESULT_OK, settings gives RESULT_FIRST_USER + 1 (2) and
				// buy gives RESULT_FIRST_USER + 2 (3), while help stays disabled on this screen.
				setResult(RESULT_OK);
				finish();
			}
		});
		
		button = (Button) this.findViewById(R.id.buttonSettings);
		if (amazonDevice && !getResources().getBoolean(R.bool.KINOCONSOLE)) {
			button.setVisibility(View.GONE);
		}
		else {
			button.setOnClickListener(new View.OnClickListener() {
				public final void onClick(View v) {
					setResult(RESULT_FIRST_USER + 1);
					finish();
				}
			});
		}
		
		buyButton = (Button) findViewById(R.id.buttonBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				setResult(RESULT_FIRST_USER + 2);
				finish();
			}
		});
		
		button = (Button) findViewById(R.id.buttonHelp);
		button.setEnabled(false);
	}

	// Navigate back in the web view history before leaving the screen.
	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the activity stays open while the page has
		// history; with no history left, default handling runs.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected final void onResume() {
		super.onResume();
		// Read on every resume, so a change to "taysi" made while this screen was in the
		// background shows on return.
		SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
		if (settings.getBoolean("taysi", false)) {
			setTitle(getResources().getText(R.string.app_name) + " Pro");
		}
		Bundle extras = getIntent().getExtras();
		// The launching intent is expected to carry extras; its boolean "a", which is false when
		// absent, shows or hides the buy button.
		if (extras.getBoolean("a")) {
			buyButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.GONE);
		}
	}
}
