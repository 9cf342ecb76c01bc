/*
 * Settings screen built from an XML preference resource and trimmed per device: Google options go
 * on devices with a matching manufacturer, VR options go unless KINOCONSOLE is set on a device
 * without the TV feature checked, and the stretch option always goes. onSharedPreferenceChanged
 * keeps titles and summaries in step and starts or ends Google sign-in. Sign-in runs connect, then
 * onConnected with a GET_ACCOUNTS check, then requestGoogleToken, and then AuthTokenCallback hands
 * the account name and token to the native library. While the screen is resumed, a timer task
 * built on StatusHandler runs each second, and static fields let that static handler reach the
 * newest instance's objects.
 */
package com.tallelio.remotedesktoplib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.preference.SwitchPreference;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.InputDevice;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;

import java.util.Timer;

// Displays settings screen.
public final class PreferencesActivity extends PreferenceActivity 
		implements SharedPreferences.OnSharedPreferenceChangeListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Read from the KINOCONSOLE resource; the controller list is built, and VR options can
	 * survive, only when it is set.
	 */
	private boolean consoleDevice;
	/**
	 * Static so the static StatusHandler can reach it; each onCreate replaces it.
	 */
	private static NativeLib nativeLib;
	private Button buyButton;
	private SwitchPreference vrPreference;
	/**
	 * Static for the same reason; it points at the switch of the most recently created instance.
	 */
	private static SwitchPreference oauthPreference;
	private ListPreference vrModePreference;
	private EditTextPreference distPreference;
	private Timer timer;
	private boolean proMode;
	/**
	 * The no-argument Handler constructor binds it to the looper of the thread creating the
	 * activity, the main thread.
	 */
	private Handler statusHandler = new StatusHandler();
	/**
	 * Holds the last resolved account name; requestGoogleToken keeps the old value when the lookup
	 * throws.
	 */
	private static String accountName;
	private GoogleApiClient googleApiClient;
	/**
	 * True from the user turning sign-in on until a resolution returns anything but RESULT_OK;
	 * onConnectionFailed offers a resolution only while it is true.
	 */
	private boolean signingIn;
	/**
	 * Set while a resolution activity is showing, so a second failure callback does not start
	 * another one.
	 */
	private boolean resolutionPending;
	private AccountManager accountManager;
	
	// Refreshes controller list to allow individual activation or deactivation of a controller.
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateControllerList() {
		// Runs on each resume, so controllers connected while away appear on return. Console
		// devices get the category emptied and refilled; elsewhere the category is removed, and
		// the null check covers later resumes, when it is already gone.
		final PreferenceScreen preferenceScreen = getPreferenceScreen();
		PreferenceCategory controllerCategory = (PreferenceCategory) preferenceScreen.findPreference("preferences_controllers");
		int count = 0;
		if (consoleDevice) {
			controllerCategory.removeAll();
			for (int id : InputDevice.getDeviceIds()) {
				InputDevice device = InputDevice.getDevice(id);
				int source = device.getSources();
			    // Every bit of each source constant must match, because both share the button
			    // class bit: a keyboard (0x101) shares bit 0x1 with a gamepad (0x401) but fails
			    // the full comparison.
			    if (((source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD) ||
			              ((source & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK)) {
			    	CheckBoxPreference cb = new CheckBoxPreference(this);
			    	cb.setTitle(device.getName());
			    	// The key that stores the choice is set only from API 16, where getDescriptor
			    	// exists; the default leaves every controller enabled.
			    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			    		cb.setKey("enable" + device.getDescriptor());
			    	cb.setDefaultValue(true);
			    	controllerCategory.addPreference(cb);
			    	count++;
			    }
			}
			// Example: two gamepads give two checkboxes and the title Game controllers, while none
			// gives No game controllers available.
			if (count == 0)
				controllerCategory.setTitle("No game controllers available");
			else
				controllerCategory.setTitle("Game controllers");
		}
		else if (controllerCategory != null)
			preferenceScreen.removePreference(controllerCategory);
	}

	@Override
	protected final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Full screen.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		nativeLib = new NativeLib();
		timer = new Timer();
		
		consoleDevice = getResources().getBoolean(R.bool.KINOCONSOLE);
		
		// Load from XML.
		addPreferencesFromResource(R.xml.preferences);
		
		setContentView(R.layout.prefs);

		PreferenceScreen preferenceScreen = getPreferenceScreen();
		// The XML must be loaded before these lookups; fields set to null below mark options
		// removed on this device, so later handlers skip them.
		vrPreference = (SwitchPreference) preferenceScreen.findPreference("preferences_vr");
		vrModePreference = (ListPreference) preferenceScreen.findPreference("preferences_vrmode");
		distPreference = (EditTextPreference) preferenceScreen.findPreference("preferences_dist");
    	// Registered here and unregistered in onDestroy, so preference changes reach this activity
    	// for its whole life, including while it is paused.
    	preferenceScreen.getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

		oauthPreference = (SwitchPreference) preferenceScreen.findPreference("preferences_oauth");
		if ("Amazon".equals(Build.MANUFACTURER)) {
			PreferenceCategory googleCategory = (PreferenceCategory) preferenceScreen.findPreference("preferences_google");
			if (googleCategory != null)
				preferenceScreen.removePreference(googleCategory);
		}
		if (!consoleDevice || getPackageManager().hasSystemFeature("com.google.android.tv")) {
			// Remove VR preferences on non-console devices and Google TV.
			PreferenceScreen vrCategory = (PreferenceScreen) findPreference("preferenceScreen");
			PreferenceCategory vrPreferenceCategory = (PreferenceCategory) preferenceScreen.findPreference("preferences_vrcategory");
			if ((vrCategory != null) && (vrPreferenceCategory != null)) {
				vrCategory.removePreference(vrPreferenceCategory);
			}
			if (vrPreference != null) {
				preferenceScreen.removePreference(vrPreference);
			}
	    	vrPreference = null;
			if (vrModePreference != null) {
				preferenceScreen.removePreference(vrModePreference);
			}
	    	vrModePreference = null;
	    	preferenceScreen.removePreference(distPreference);
	    	distPreference = null;
		}
		// Remove the stretch preference.
		preferenceScreen.removePreference(preferenceScreen.findPreference("preferences_stretch"));
		
		Button button = (Button) this.findViewById(R.id.buttonList);
		button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});
		
		button = (Button) this.findViewById(R.id.buttonSettings);
		// Disabled on this screen; the other buttons finish with RESULT_OK, RESULT_FIRST_USER + 2
		// (3) or RESULT_FIRST_USER + 3 (4).
		button.setEnabled(false);
		
		buyButton = (Button) findViewById(R.id.buttonBuy);
		buyButton.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				setResult(RESULT_FIRST_USER + 2);
				finish();
				}
		});
		
		button = (Button) findViewById(R.id.buttonHelp);
		button.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				setResult(RESULT_FIRST_USER + 3);
				finish();
				}
		});
	    // Built here but not connected; onStart connects when the sign-in switch is on and onStop
	    // disconnects, so the connection is held only while the screen is visible.
	    googleApiClient = new GoogleApiClient.Builder(this)
        .addConnectionCallbacks(this)
        .addOnConnectionFailedListener(this)
        .addApi(Plus.API)
        .addScope(new Scope("https://www.googleapis.com/auth/googletalk"))
        .build();
	    accountManager = AccountManager.get(this);
	}
	
	// Leaving preferences screen. 
	@Override
	protected final void onDestroy() {
		super.onDestroy();
    	getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}
	
	// Leaving preferences screen. 
	@Override
	protected final void onPause() {
		super.onPause();
		// A cancelled Timer cannot be scheduled again, so onResume creates a new one; purge drops
		// the cancelled tasks.
		timer.cancel();
		timer.purge();
	}

	// Returning to preferences screen.
	@Override
	protected final void onResume() {
		super.onResume();
		SharedPreferences settings = getSharedPreferences("myPrefs", MODE_PRIVATE);
		proMode = settings.getBoolean("taysi", false);
		
		if (vrPreference != null) {
			vrPreference.setTitle(vrPreference.isChecked() ? "Enabled" : "Disabled");
		}
		if (vrModePreference != null) {
			vrModePreference.setTitle(vrModePreference.getEntry());
		}
		if (distPreference != null) {
			distPreference.setSummary(distPreference.getText());
		}

		// The distance option is enabled only in pro mode with a VR mode value other than "0":
		// value "0" disables it and "1" enables it. Outside pro mode, a notice replaces its
		// summary.
		if (proMode) {
			setTitle(getResources().getText(R.string.app_name) + " Pro");
			if ((vrModePreference != null) && (distPreference != null)) {
				boolean enabled = (!"0".equals(vrModePreference.getValue()));
				distPreference.setEnabled(enabled);
			}
		} else {
			if (distPreference != null) {
				distPreference.setEnabled(false);
				distPreference.setSummary("Available in the Pro version");
			}
		}
		// The launching intent is expected to carry extras; its boolean "a", which is false when
		// absent, shows or hides the buy button.
		Bundle extras = getIntent().getExtras();
		if (extras.getBoolean("a")) {
			buyButton.setVisibility(View.VISIBLE);
		} else {
			buyButton.setVisibility(View.GONE);
		}
		
		updateControllerList();
		// Replaces the previous timer with one that will update the status display.
		timer.cancel();
		timer = new Timer();
		try {
			timer.schedule(new MessageTask(statusHandler), 500, 1000);
		} catch (IllegalStateException e) {
    		FlurryAgent.logEvent("preftimer");
		}
	}
	
	// Listener for changes to preferences.
	@Override
	public final void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Fires for every key written to these preferences, including writes made by setChecked;
		// keys not listed are ignored.
		switch (key) {
		case "preferences_vr":
			if (vrPreference != null) {
				vrPreference.setTitle(vrPreference.isChecked() ? "Enabled" : "Disabled");
				if (proMode && vrModePreference != null) {
					boolean enabled = (!"0".equals(vrModePreference.getValue()));
					if (distPreference != null) {
						distPreference.setEnabled(enabled);
					}
				}
			}
			break;

		case "preferences_vrmode":
			if (vrModePreference != null) {
				vrModePreference.setTitle(vrModePreference.getEntry());
				if (proMode) {
					boolean enabled = (!"0".equals(vrModePreference.getValue()));
					if (distPreference != null) {
						distPreference.setEnabled(enabled);
					}
				}
			}
			break;
		
		case "preferences_dist":
			if (distPreference != null) {
				distPreference.setSummary(distPreference.getText());
			}
			break;
			
		case "preferences_oauth":
			// Turning on marks a user sign-in, so failures may offer a resolution. Turning off
			// clears the default account only while connected, disconnects, and passes a null name
			// and token to the native library.
			if (oauthPreference.isChecked()) {
		        signingIn = true;
		        oauthPreference.setSummary("Signing in");
		        googleApiClient.connect();
			} else {
		        if (googleApiClient.isConnected()) {
		            Plus.AccountApi.clearDefaultAccount(googleApiClient);
		        }
		        googleApiClient.disconnect();
		        nativeLib.SetGoogleName(null, null);
			}
			break;
			
		default:
		}
	}

	// Shows the Google sign-in status reported by the native library.
	private static final class StatusHandler extends Handler {	
        @Override
        public final void handleMessage(Message msg) {
            // As a static nested class it holds no activity reference and reads only static
            // fields. Status 0, 1, 3 and 4 map to logging in, logged in, logging out and logged
            // out, while 2 and any other value show the failure text.
            int status = nativeLib.GetGoogleStatus();
            if (status == 0) {
            	oauthPreference.setSummary("Logging In as " + accountName);
			} else if (status == 1) {
				oauthPreference.setSummary("Logged In as " + accountName);
			} else if (status == 3) {
				oauthPreference.setSummary("Status: Logging Out");
			} else if (status == 4) {
				oauthPreference.setSummary("Status: Logged Out");
			} else {
				oauthPreference.setSummary("Status: Logging Failed");
			}
        }
	}
	
    /**
     * Runs when the token request completes; a result without an intent carries the token, which
     * goes to the native library along with accountName. Any exception from getResult, such as a
     * cancelled or failed request, shows a network error toast.
     */
    private final class AuthTokenCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				Bundle bundle = future.getResult();
				Intent launch = (Intent) bundle.get(AccountManager.KEY_INTENT);
				if (launch == null) {
					String authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
					nativeLib.SetGoogleName(accountName, authToken);
				}
			} catch (Exception e) {
			      Toast.makeText(PreferencesActivity.this, "Network Error.",
				          Toast.LENGTH_LONG).show();
			}
		}
	  }
    
    /**
     * Resolves the signed-in account name, then requests an OAuth2 token for the scope from the
     * first device account with that name. A null name, no matching account or a throwing
     * getAuthToken call ends the request without a token.
     */
    private void requestGoogleToken() {
        try {
    		accountName = Plus.AccountApi.getAccountName(googleApiClient);
        } catch (Exception e) {
        	// Keep the previous account name.
        }
        if (accountName == null) {
            return;
          }

          Account[] list = accountManager.getAccountsByType("com.google");
          for (Account account : list) {
            if (account.name.equals(accountName)) {
        		try {
			          accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/googletalk",
			              null, this, new AuthTokenCallback(), null);
			        } catch (Exception e) {
			          return;
			        }
			          break;
            }
          }
    }

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Request code 1 is the resolution started in onConnectionFailed. A cancelled result
	    // clears signingIn, so the reconnect below cannot launch it again, and the next failure
	    // just stays failed.
	    if (requestCode == 1) {
	        if (resultCode != RESULT_OK) {
	          signingIn = false;
	        }

	        resolutionPending = false;
	        googleApiClient.connect();
	      }
	    }

	@Override
	public void onConnected(Bundle connectionHint) {
		boolean enabled = true;
    	// Without GET_ACCOUNTS, permission is requested with code 2, and the token request waits
    	// for onRequestPermissionsResult.
    	if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
    		ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.GET_ACCOUNTS);
    		ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.GET_ACCOUNTS},
                    2);
    		enabled = false;
    	}
		if (enabled) {
			requestGoogleToken();
		}
	}

	// Called upon response to permission request.
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
    	case 2:    // Sign in to Google.
    		// A denial unchecks the switch, which persists the value and so runs the sign-out path
    		// in onSharedPreferenceChanged.
    		if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
    			requestGoogleToken();
    		} else {
                oauthPreference.setChecked(false);
            }
    		break;
    	}
	}
	
	@Override
	public void onConnectionSuspended(int i) {}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
        // Only a user-started sign-in with no resolution showing may start one, using request code
        // 1; a failure without a resolution is left as it is, and a send failure retries the
        // connection at once.
        if (!resolutionPending && signingIn) {
            if (connectionResult.hasResolution()) {
              try {
            	  connectionResult.startResolutionForResult(this, 1);
                resolutionPending = true;
              } catch (IntentSender.SendIntentException e) {
                // Try again.
                resolutionPending = false;
                googleApiClient.connect();
              }
            }
        }
	}
	
	@Override
	public void onStart() {
		super.onStart();
		if (oauthPreference.isChecked()) {
	        googleApiClient.connect();
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
        googleApiClient.disconnect();
	}
}
