/*
 * Discovers remote computers through the native client in nativeLib, shows them as a grid of tile
 * buttons and starts VideoPlayerActivity when a tile is chosen. onResume picks a local address,
 * starts the client and asks for the server list. Entries arrive through JAppInfo, and
 * JListUpdated rebuilds the grid on the UI thread. Without pro, a launch may first play a video ad
 * and park the chosen index in pendingAdIndex until an ad callback calls launchSession again. Pro
 * status is kept under "taysi" in shared preferences and checked against the in-app billing
 * service bound in onCreate. An optional Google sign-in passes an auth token to the native client.
 */
package com.tallelio.remotedesktoplib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.plus.Plus;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Random;

public class RemoteDesktopActivity extends Activity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
		UpgradeDialogFragment.UpgradeListener {

	/**
	 * Static, so it outlives a recreated activity. onCreate moves it from STATE_IDLE to
	 * STATE_ACTIVE, and exitApp puts it back to STATE_IDLE so the next onCreate activates it
	 * again.
	 */
	private static int sessionState = ConnectionState.STATE_IDLE;
	
	private int screenWidth;
	private int screenHeight;
	/**
	 * Set in onCreate from the display and clamped to 20–120, else 60. It is passed to ClientStart
	 * and logged in onStart.
	 */
	private float refreshRate;
	/**
	 * Set in onCreateContextMenu from the pressed tile's id, which is its index in servers. Read
	 * by onContextItemSelected.
	 */
	private int contextPosition;

	/**
	 * Used by startClient to schedule the five-second "no computers found" check.
	 */
	private static final Handler mainHandler = new Handler();

	/**
	 * Integer codes for sessionState.
	 */
	private final static class ConnectionState {
		public final static int STATE_IDLE = 1;
		public final static int STATE_ACTIVE = 2;
		public final static int STATE_CLOSED = 3;

		private final static int[] values = new int[] { STATE_IDLE, STATE_ACTIVE, STATE_CLOSED };

		protected ConnectionState() {
		}
	}

	/**
	 * One entry per tile, created only in JAppInfo. The UI reads status 2 as password-required:
	 * locked icon, no ad, and a password dialog in console mode. Status 1 is shown as "no apps
	 * configured" in console mode and is auto-launched by serverPoller.
	 */
	private final static class ServerEntry {
		byte[] serverId;
		int status;
		/**
		 * Always 0 from JAppInfo; forwarded to the player as extra "g".
		 */
		int sessionFlags;
		String name;
		String appName;
		String caption;
		byte[] iconBytes;
		boolean loaded;
	}

	private List<ServerEntry> servers;
	private ScrollView scrollView;
	private LinearLayout errorView;
	private LinearLayout searchView;
	private BroadcastReceiver connectivityReceiver;
	private WifiManager.MulticastLock multicastLock;

	/**
	 * handleMessage is empty, so this handler only runs posted Runnables such as serverPoller.
	 */
	static Handler pollHandler = new Handler() {
		@Override
		public final void handleMessage(Message msg) {
		}
	};

	NativeLib nativeLib = new NativeLib();
	/**
	 * A 16-byte address: either an IPv4 address in IPv4-mapped IPv6 form or a raw IPv6 address. It
	 * is null when updateLocalAddress finds none, and null switches startClient and
	 * showConnectionError to the account-based discovery path.
	 */
	private byte[] localAddress;
	/**
	 * Only written on KitKat and later. Otherwise it keeps its earlier value, 0 at start.
	 */
	private int interfaceIndex;
	private boolean proUnlocked = false;
	/**
	 * Set only when the billing check finds no verified purchase. It controls the "a" extra sent
	 * to the Settings, Pro and Help screens, and whether the buy button may stay visible.
	 */
	private boolean proOffered;
	private boolean isKinoConsole;
	private boolean isKinoVr;
	private boolean resumed;
	private Button buyButton;
	private UpgradeDialogFragment nameDialog;
	private IInAppBillingService billingService;
	private ServiceConnection billingConnection;
	private InterstitialAd interstitialAd;
	private com.adcolony.sdk.g adColonyAd;
	private final VunglePub vungle = VunglePub.getInstance();

	/**
	 * -1 means no ad is pending. A value of 0 or more is the server index to launch when the ad
	 * ends.
	 */
	private int pendingAdIndex = -1;

	private GoogleApiClient googleApiClient;
	private AccountManager accountManager;
	private String googleAccountName;
	private String authToken;

	/**
	 * Reads the billing response code. A missing key gives 0, which the callers treat as success.
	 * A Long is narrowed to int, and any other type throws a RuntimeException, which the generic
	 * catch in onUpgrade absorbs.
	 */
	static int getResponseCode(Bundle bundle) {
		Object obj = bundle.get("RESPONSE_CODE");
		if (obj == null) {
			return 0;
		} else if (obj instanceof Integer) {
			return ((Integer) obj).intValue();
		} else if (obj instanceof Long) {
			return (int) ((Long) obj).longValue();
		} else {
			throw new RuntimeException("Unexpected type for bundle response code: " + obj.getClass().getName());
		}
	}

	/**
	 * Builds the key handed to PurchaseVerifier. Characters 0–94 and from 250 to the end are kept.
	 * In the 155-character middle slice, each position i from 8 to 56 in steps of 4 (13 positions)
	 * is swapped with position 155 − i; for example, 8 swaps with 147. The resource must be at
	 * least 250 characters long, or subSequence throws.
	 */
	static String getPublicKey(Context context) {
		CharSequence text = context.getResources().getText(R.string.pkey);
		StringBuilder sb = new StringBuilder();
		sb.append(text.subSequence(95, 250));
		for (int i = 5; i < 60; i++) {
			if ((i & 3) == 0) {
				char c = sb.charAt(i);
				sb.setCharAt(i, sb.charAt(sb.length() - i));
				sb.setCharAt(sb.length() - i, c);
			}
		}
		return text.subSequence(0, 95) + sb.toString() + text.subSequence(250, text.length());
	}

	/**
	 * Drops one trailing character at a time until the measured text fits maxWidth or only 5
	 * characters remain, so strings of 5 or fewer characters are never cut. Null input returns
	 * null. Trimming again at the end removes spaces that cutting has exposed.
	 */
	private static String fitTextToWidth(String str, float textSize, int maxWidth) {
		if (str != null) {
			String res = str.trim();
			Paint p = new Paint();
			p.setTextSize(textSize);
			p.setColor(Color.BLACK);
			p.setStyle(Paint.Style.FILL);
			Rect bounds = new Rect();
			p.getTextBounds(res, 0, res.length(), bounds);
			while (bounds.width() > maxWidth && res.length() > 5) {
				try {
					res = res.substring(0, res.length() - 1);
				} catch (IndexOutOfBoundsException e) {
					DebugLog.logError("iobe");
					break;
				}
				p.getTextBounds(res, 0, res.length(), bounds);
			}
			return res.trim();
		}
		return null;
	}

	/**
	 * Either starts a session for index straight away, or shows an ad and defers the launch until
	 * an ad callback calls back in.
	 */
	private void launchSession(int index) {

		// The list may have been refilled since the tile was built, so a stale index does nothing.
		// A negative index is not rejected here.
		if (index >= servers.size()) {
			return;
		}

		// Password-protected entries never trigger an ad.
		boolean passwordRequired = index >= 0 && servers.get(index).status == 2;

		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// The time of the last ad shown, in activity-private preferences. 20 * 60 * 1000 =
		// 1,200,000 ms, so at most one ad every 20 minutes. startClient uses the same interval to
		// decide whether to preload ads.
		long lastAd = prefs.getLong("lasAd", 0);
		Date date = new Date();
		long currentTime = date.getTime();

		// The pendingAdIndex < 0 test stops a second ad. An ad callback calls
		// launchSession(pendingAdIndex) while pendingAdIndex is still set, so the call skips this
		// block and launches. The callback resets the field to -1 only afterwards.
		if (!passwordRequired && pendingAdIndex < 0 && !proUnlocked	&& currentTime - lastAd > 20 * 60 * 1000) {

			// Ad sources are tried in order: AdColony, then Vungle, then the Google interstitial.
			// The first one ready records the time, saves the index and returns, and the session
			// starts from that ad's end callback.
			if (adColonyAd != null) {
				adColonyAd.show();
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putLong("lasAd", date.getTime());
				editor.apply();
				pendingAdIndex = index;
				return;
			}

			if (vungle.isAdPlayable()) {
				vungle.playAd();
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putLong("lasAd", date.getTime());
				editor.apply();
				pendingAdIndex = index;
				return;
			}

			if (interstitialAd != null && interstitialAd.isLoaded()) {
				SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
				editor.putLong("lasAd", date.getTime());
				editor.apply();
				interstitialAd.show();
				pendingAdIndex = index;
				return;
			}
		}

		// When re-entered from an ad callback, the stored index replaces the argument. The
		// callbacks pass that same value.
		if (pendingAdIndex >= 0) {
			index = pendingAdIndex;
		}

		ServerEntry entry = servers.get(index);

		// Static flag on the player activity, set before it starts.
		VideoPlayerActivity.startedFromList = true;
		
		final Intent intent = new Intent(RemoteDesktopActivity.this, VideoPlayerActivity.class);

		// Single-letter extras read by the player: "h" server id, "f" name, "g" flags, "c" always
		// true and "d" the pro flag. Caption "a" and app name "j" are left out when null.
		final Bundle extras = new Bundle();
		extras.putByteArray("h", entry.serverId);
		extras.putCharSequence("f", entry.name);
		if (entry.caption != null) {
			extras.putCharSequence("a", entry.caption);
		}
		if (entry.appName != null) {
			extras.putCharSequence("j", entry.appName);
			DebugLog.logEvent("peli", "nimi", entry.appName);
		}
		extras.putInt("g", entry.sessionFlags);

		extras.putBoolean("c", true);
		extras.putBoolean("d", proUnlocked);
		intent.putExtras(extras);
		// Request code 1. When isKinoVr is set, a RESULT_OK return finishes this activity.
		startActivityForResult(intent, 1);
	}

	/**
	 * Prompts for a password and, on Ok, passes it to nativeLib.SetPw keyed by serverId. Cancel
	 * does nothing, and the list is not refreshed here.
	 */
	private void showPasswordDialog(final byte[] serverId) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle("Password:");

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				nativeLib.SetPw(serverId, value);
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
			}
		});

		AlertDialog dlg = alert.create();
		// The window is checked for null before use. Forcing the soft keyboard visible lets the
		// user type straight away.
		Window window = dlg.getWindow();
		if (window != null) {
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		}
		dlg.show();
	}

	/**
	 * Starts the native client with the saved config, the discovery mode and the account token,
	 * then either schedules the empty-list error or preloads ads.
	 */
	private void startClient() {

		byte[] clientConfig = null;
		int clientConfigSize = 0;
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		// "pcc" holds the config saved by stopClient and onResume. If decoding fails, the error is
		// ignored and the client starts with a null config of size 0.
		String encodedConfig = prefs.getString("pcc", null);
		if (encodedConfig != null) {
			try {
				clientConfig = ConfigCodec.decode(encodedConfig);
				clientConfigSize = clientConfig.length;
			} catch (DesktopException e) {
			}
		}
		
		// The multicast lock is taken only when a LAN address exists. The lock is not reference
		// counted, so repeated acquires on reconnect are freed by the single release in onPause.
		if (localAddress != null)
			multicastLock.acquire();
		
		// 0x03 by default, 0x1001 when isKinoConsole, 0x2001 when isKinoVr. Console is checked
		// first if both are set.
		int mode = 0x03;
		if (isKinoConsole)
			mode = 0x1001;
		else if (isKinoVr)
			mode = 0x2001;
		
		// On failure a toast is shown and finish() is called, but the method still runs to the end
		// this time.
		if (!nativeLib.ClientStart(RemoteDesktopActivity.this, googleAccountName, authToken,
			localAddress, interfaceIndex, clientConfig, clientConfigSize, mode, proUnlocked, refreshRate))
		{
			Toast.makeText(RemoteDesktopActivity.this, "Network initialization failed.", Toast.LENGTH_LONG).show();
			finish();
		}

		// Without a LAN address: with no Google account the error shows at once; with an account
		// the list gets 5 seconds to fill through account discovery.
		if (localAddress == null) {
			if (googleAccountName == null) {
				showConnectionError();
			} else {
				// show "no computers found" if no servers were found within 5 seconds
				mainHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if (servers.isEmpty()) {
							showConnectionError();
						}
					}
				}, 5 * 1000);
			}
		} else if (!proUnlocked) {
			// On a LAN without pro, ads are preloaded only after the same 20-minute gap that
			// launchSession checks, so one is likely ready at the next launch.
			final long lastAd = prefs.getLong("lasAd", 0);
			Date date = new Date();
			long currentTime = date.getTime();
			if (currentTime - lastAd > 20 * 60 * 1000) {
				vungle.onResume();
				if (interstitialAd != null) {
					interstitialAd.loadAd(new AdRequest.Builder().build());
				}
			}
		}
	}

	/**
	 * Reads the client config before ClientStop and stores it as "pcc" for the next startClient.
	 * When it returns null, the earlier "pcc" value stays.
	 */
	private void stopClient() {

		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		byte[] conf = nativeLib.GetClientConfig();
		if (conf != null) {
			String encodedConfig = ConfigCodec.encode(conf);
			editor.putString("pcc", encodedConfig);
		}
		editor.apply();

		nativeLib.ClientStop();
	}

	/**
	 * Two passes: first a private IPv4 address, and only if none is found, an IPv6 address. The
	 * first match sets localAddress and interfaceIndex and returns.
	 */
	private void updateLocalAddress() {

		// Cleared first, so it stays null when no interface qualifies or enumeration throws.
		localAddress = null;
		try {

			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = intf.getName();
				// Interfaces whose name contains "rmnet" are skipped in both passes.
				if (name.contains("rmnet")) {
					continue;
				}
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					byte[] addr = inetAddress.getAddress();
					if (!inetAddress.isLoopbackAddress() && inetAddress.isSiteLocalAddress() && addr.length == 4) {
						localAddress = new byte[16];
						localAddress[10] = (byte) 0xFF;
						localAddress[11] = (byte) 0xFF;
						localAddress[12] = addr[0];
						localAddress[13] = addr[1];
						localAddress[14] = addr[2];
						localAddress[15] = addr[3];
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							interfaceIndex = intf.getIndex();
						}
						return;
					}
				}
			}
		} catch (Exception e) {
			DebugLog.logError("netenum");
		}
		// Reached only when the first pass returned nothing. It takes any non-loopback 16-byte
		// address whose text form contains "wlan" or "en"; for scoped addresses that text ends
		// with the interface name.
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				String name = intf.getName();
				if (name.contains("rmnet")) {
					continue;
				}
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					byte[] addr = inetAddress.getAddress();
					if (!inetAddress.isLoopbackAddress() && addr.length == 16 && (inetAddress.toString().contains("wlan") || inetAddress.toString().contains("en"))) {
						localAddress = addr;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
							interfaceIndex = intf.getIndex();
						}
						return;
					}
				}
			}

		} catch (Exception e) {
			DebugLog.logError("netenum6");
		}
	}

	/**
	 * Resets the static state, saves and stops the client, then closes the activity.
	 */
	private void exitApp() {
		sessionState = ConnectionState.STATE_IDLE;
		stopClient();
		finish();
	}

	/**
	 * The list is cleared before the native request, so entries added through JAppInfo during the
	 * request replace the old ones instead of piling up.
	 */
	private void requestServerList() {

		if (servers == null) {
			DebugLog.logError("listnull0");
			return;
		}

		servers.clear();
		if (isKinoConsole)
			nativeLib.GetAppInfos();
		else
			nativeLib.GetServerInfos();
	}

	/**
	 * Rebuilds the tile grid from servers. It sizes tiles from the screen, picks the number of
	 * columns, and restores focus to the tile that had it.
	 */
	private void populateServerList() {

		int viewId = -1;
		TableLayout layout = (TableLayout) findViewById(R.id.tableLayout);

		// Tile ids are server indexes. The focused id is remembered so the same index can get
		// focus after the rebuild.
		Button activeServerButton = (Button) layout.findFocus();
		if (activeServerButton != null) {
			viewId = activeServerButton.getId();
		}
		layout.removeAllViews();

		// For an empty list the grid is cleared but visibility is left alone, so the search or
		// error view stays up.
		if (servers.isEmpty()) {
			return;
		}

		scrollView.setVisibility(View.VISIBLE);
		searchView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

		int serverCount = servers.size();
		Drawable serverImg = getResources().getDrawable(R.drawable.server);
		Drawable serverProImg = getResources().getDrawable(R.drawable.server_locked);

		// Tile edge is at most a third of the short side. Example on 1920×1080 with 5 servers:
		// 1920/5 = 384, capped to 1080/3 = 360.
		int maxPixelSize = (screenWidth < screenHeight) ? screenWidth : screenHeight;
		maxPixelSize /= 3;

		int longSide = (screenWidth > screenHeight) ? screenWidth : screenHeight;
		int tilePixelSize = longSide / 5;
		// Fewer servers get bigger tiles: a third of the long side for one, a quarter for two.
		if (serverCount == 1) {
			tilePixelSize = longSide / 3;
		} else if (serverCount == 2) {
			tilePixelSize = longSide / 4;
		}
		if (tilePixelSize > maxPixelSize) {
			tilePixelSize = maxPixelSize;
		}
		serverImg.setBounds(0, 0, tilePixelSize, tilePixelSize);
		serverProImg.setBounds(0, 0, tilePixelSize, tilePixelSize);

		// Columns = width / (tile + a quarter margin), capped at serverCount × width / height.
		// Example continued: 1920/450 = 4, and the cap 5×1920/1080 = 8 leaves 4.
		int tileCount = screenWidth / (tilePixelSize * 5 / 4);
		tileCount = (tileCount > serverCount * screenWidth / screenHeight) ? serverCount * screenWidth / screenHeight : tileCount;
		// Drops a column when the empty slots in the last row are at least the number of full
		// rows. Example continued: 2 rows, 8 slots, 3 empty ≥ 5/4 = 1, so 3 columns, laid out as 3
		// + 2. Integer division assumes screenHeight is not zero.
		if (tileCount > 0) {
			int rowCount = (serverCount + tileCount - 1) / tileCount;
			int tilesNeeded = rowCount * tileCount;
			int extraTiles = (tilesNeeded - serverCount);
			if (extraTiles >= serverCount / tileCount) {
				--tileCount;
			}
		}
		// Always at least one column.
		tileCount = (tileCount <= 0) ? 1 : tileCount;

		// At most 100 tiles are built. i only advances in the inner loop, which fills one row.
		for (int i = 0; i < serverCount && i < 100; /* empty */) {

			TableRow row = new TableRow(this);
			row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.WRAP_CONTENT));
			row.setGravity(Gravity.CENTER_HORIZONTAL);
			row.setPadding(10, 10, 10, 10);

			for (int j = 0; i < serverCount && j < tileCount; ++i, ++j) {
				final Button serverButton = new Button(this);
				TableRow.LayoutParams params1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
				params1.setMargins(20, 5, 20, 5);
				serverButton.setLayoutParams(params1);
				// The id carries the server index to the click handler and the context menu. Both
				// re-check it against the current size, because the list can change after the grid
				// is built.
				serverButton.setId(i);
				serverButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						int position = view.getId();
						if (position >= servers.size())
							return;

						ServerEntry entry = servers.get(position);

						// A locked entry in console mode asks for a password instead of launching.
						if (isKinoConsole && entry.status == 2)
							showPasswordDialog(entry.serverId);
						else
							launchSession(position);
					}
				});
				registerForContextMenu(serverButton);
				serverButton.setBackgroundResource(0);

				// Console entries use their own decoded icon; bytes that do not decode leave the
				// tile without an icon. Other tiles share the locked or plain drawable, whose
				// bounds are set once above.
				if (isKinoConsole && servers.get(i).iconBytes != null) {
					Bitmap bmp = BitmapFactory.decodeByteArray(servers.get(i).iconBytes, 0, servers.get(i).iconBytes.length);
					if (bmp != null) {
						Drawable img = new BitmapDrawable(getResources(), bmp);
						img.setBounds(0, 0, tilePixelSize, tilePixelSize);
						serverButton.setCompoundDrawables(null, img, null, null);
					}
				} else if (servers.get(i).status == 2) {
					serverButton.setCompoundDrawables(null, serverProImg, null, null);
				} else {
					serverButton.setCompoundDrawables(null, serverImg, null, null);
				}

				// A state list uses the first matching entry, so the empty state set must be added
				// last as the fallback.
				StateListDrawable states = new StateListDrawable();
				states.addState(new int[] { android.R.attr.state_pressed }, ContextCompat.getDrawable(this, R.drawable.buttonbg));
				states.addState(new int[] { android.R.attr.state_focused }, ContextCompat.getDrawable(this, R.drawable.buttonbg));
				states.addState(new int[] {}, ContextCompat.getDrawable(this, R.drawable.button));
				serverButton.setBackgroundDrawable(states);

				// Both lines are fitted to the tile width. partText is used only when appName is
				// non-empty, so its null result for a null appName is never shown.
				String text = fitTextToWidth(servers.get(i).name, serverButton.getTextSize(), tilePixelSize);
				String partText = fitTextToWidth(servers.get(i).appName, serverButton.getTextSize(), tilePixelSize);
				if (isKinoConsole && servers.get(i).appName != null && !servers.get(i).appName.isEmpty()) {
					serverButton.setText(partText + "\n" + text);
				} else if (isKinoConsole && servers.get(i).status == 2) {
					serverButton.setText(text + "\npassword required");
				} else if (isKinoConsole && servers.get(i).status == 1) {
					serverButton.setText(text + "\nno apps configured");
				} else {
					serverButton.setText(text);
				}
				serverButton.setTextColor(Color.WHITE);

				row.addView(serverButton);
			}

			layout.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT));
		}

		FrameLayout.LayoutParams paramsFrameLayout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.WRAP_CONTENT);
		// A single row is centred; several rows are laid out from the top.
		paramsFrameLayout.gravity = (layout.getChildCount() > 1) ? Gravity.NO_GRAVITY : Gravity.CENTER;
		layout.setLayoutParams(paramsFrameLayout);
		layout.requestLayout();
		layout.requestFocus();

		// The old focus is restored only if a tile with that index still exists.
		if (viewId >= 0) {
			Button clickButton = (Button) layout.findViewById(viewId);
			if (clickButton != null) {
				clickButton.requestFocus();
			}
		}
	}

	/**
	 * Builds an HTML hint for an empty result, puts it in both error views and shows the error
	 * view in place of the grid and the search view.
	 */
	private void showConnectionError() {

		String text = null;
		if (localAddress == null) {
			ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
			NetworkInfo gprs = conMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			String sameAccountHint = "Please check that your PC is using the same Google account.</p>";

			// Without a LAN address, only the mobile network state is checked: no mobile
			// connection gives the "not connected" text.
			if (gprs == null || !gprs.isConnectedOrConnecting()) {
				text = "<p>Your device is not connected to the network. Please check your network settings.</p>";
			} else {
				if (isKinoVr) {
					text = "<p>No computers found.</p><p>KinoVR supports also USB connections.<br>";
					text += "Connect your Android device to the PC with USB cable and enable USB tethering.";
					// The USB button is shown in one package only. It opens the system tethering
					// screen by explicit class name.
					if (getPackageName().equals("com.tallelio.kinovr")) {
						Button buttonUsb = (Button) findViewById(R.id.buttonUsb);
						buttonUsb.setVisibility(View.VISIBLE);
						buttonUsb.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent();
								intent.setClassName("com.android.settings", "com.android.settings.TetherSettings");
								startActivity(intent);
							}
						});
					}
				} else {
					text = "<p>No computers found.</p><p>Computers can also be discovered using Google account. ";
					// A GetGoogleStatus of 1 adds the same-account hint; any other value points to
					// the Settings screen.
					if (nativeLib.GetGoogleStatus() == 1) {
						text += sameAccountHint;
					} else {
						text += "You can set up the account in the Settings screen.</p>";
					}
				}
			}
		} else {
			String wifiName = null;
			WifiManager wifiman = (WifiManager) getSystemService(WIFI_SERVICE);
			WifiInfo conInfo = wifiman.getConnectionInfo();
			if (conInfo != null)
				wifiName = conInfo.getSSID();

			String sameAccountHint = "Please check that your PC is using the same Google account.</p>";

			// The SSID is HTML-escaped because the text goes through Html.fromHtml. Values of 2
			// characters or fewer are left out of the message.
			if (wifiName != null && wifiName.length() > 2) {
				text = "<p>No computers found from your local network (<b>" + TextUtils.htmlEncode(wifiName) + "</b>)";
			} else {
				text = "<p>No computers found from your local network";
			}

			text += ".</p><p>Please check that you have installed the latest Exampleco Windows Server in your PC and that it is connected to the same network as your Android device.</p>";
			text += "<p>Optionally computers can also be discovered using Google account. ";
			if (nativeLib.GetGoogleStatus() == 1) {
				text += sameAccountHint;
			} else {
				text += "You can set up the account in the Settings screen.</p>";
			}
		}

		// Both views get the same text. The right-hand one is made visible in onCreate for one
		// package only.
		TextView textView1 = (TextView) findViewById(R.id.error_view_left);
		TextView textView2 = (TextView) findViewById(R.id.error_view_right);

		textView1.setText(Html.fromHtml(text));
		textView2.setText(Html.fromHtml(text));

		scrollView.setVisibility(View.GONE);
		searchView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);

		LinearLayout overlay = (LinearLayout) findViewById(R.id.mainOverlay);
		overlay.invalidate();
	}

	/**
	 * Non-empty text is sent as a Flurry error; empty text logs only locLine through DebugLog.
	 */
	public void FError(String locLine, String locFunc, String txt) {
		if (txt.length() > 0) {
			FlurryAgent.onError(locLine, locFunc, txt);
		} else {
			DebugLog.logError(locLine);
		}
	}
	
	/**
	 * Routes the other way from FError: with param1, the event goes to DebugLog with both
	 * parameters; with an empty param1, only the id goes to Flurry.
	 */
	public void FEvent(String id, String param1, String param2) {
		if (param1.length() > 0) {
			DebugLog.logEvent(id, param1, param2);
		} else {
			FlurryAgent.logEvent(id); 
		}
	}

	/**
	 * Appends one entry to servers and never checks for duplicates; the clear in requestServerList
	 * is what keeps the list unique. name must not be null. The other byte arrays are optional and
	 * become null fields.
	 */
	public void JAppInfo(byte[] serverId, byte[] name, int appState, byte[] appName, byte[] caption, byte[] iconBytes) {
		
		ServerEntry entry = new ServerEntry();
		// The byte arrays are cloned, so the caller may reuse its buffers. Text is decoded with
		// the platform default charset and trimmed.
		entry.serverId = serverId.clone();
		entry.sessionFlags = 0;
		entry.name = new String(name).trim();
		entry.status = appState;
		if (appName != null)
			entry.appName = new String(appName).trim();
		if (caption != null)
			entry.caption = new String(caption).trim();
		if (iconBytes != null)
			entry.iconBytes = iconBytes.clone();
		entry.loaded = true;
		servers.add(entry);
	}	

	/**
	 * May be called off the UI thread, so the work is posted to it. The list is refetched and then
	 * shown according to status.
	 */
	public void JListUpdated(final int status) {
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				requestServerList();
				// Status 0 with no entries shows the search view. populateServerList then returns
				// early, leaving it visible. Status 1 with no entries shows the error view
				// instead.
				if (status == 0 && servers.isEmpty()) {
					searchView.setVisibility(View.VISIBLE);
					scrollView.setVisibility(View.GONE);
				}
				if (status == 1 && servers.isEmpty()) {
					showConnectionError();
				} else {
					populateServerList();
				}
			}
		});
	}

	/**
	 * Starts a purchase through billing API version 3 for the product id in R.string.pid. A null
	 * billingService or a failed call lands in the catch, which logs the error and dismisses the
	 * dialog.
	 */
	@Override
	public void onUpgrade() {
		FlurryAgent.logEvent("buy");

		try {
			Bundle bundle = billingService.getBuyIntent(3, getPackageName(), (String) getResources().getText(R.string.pid), "inapp", null);
			int response = getResponseCode(bundle);
			// Response 0 launches the purchase screen with request code 5, handled in
			// onActivityResult. Response 7 is handled by unlocking at once. Any other code
			// dismisses the dialog.
			if (response == 0) {
				PendingIntent pendingIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
				if (pendingIntent != null) {
					startIntentSenderForResult(pendingIntent.getIntentSender(), 5, new Intent(), 0, 0, 0);
				}
			} else if (response == 7) {
				unlockPro();
			} else {
				DebugLog.logError("iapreq0");
				if (nameDialog != null) {
					nameDialog.dismiss();
				}
			}
		} catch (Exception e) {
			DebugLog.logError("iapreq1");
			if (nameDialog != null) {
				nameDialog.dismiss();
			}
		}
	}

	/**
	 * Stores "taysi" in "myPrefs", which onCreate and onResume read back. It touches views, so the
	 * billing callback posts it with runOnUiThread.
	 */
	protected final void unlockPro() {
		proUnlocked = true;
		final SharedPreferences.Editor editor = getSharedPreferences("myPrefs", MODE_PRIVATE).edit();
		editor.putBoolean("taysi", true);
		editor.apply();
		
		// The owning package also writes the flag to its "prefs" file, which the other packages
		// read through createPackageContext in onCreate and onResume.
		if (getPackageName().equals("com.tallelio.kinovr")) {
			final SharedPreferences prefs2 = getSharedPreferences("prefs", MODE_WORLD_READABLE);
			SharedPreferences.Editor editor2 = prefs2.edit();
			editor2.putBoolean("taysi", proUnlocked);
			editor2.apply();
		}

		CharSequence title = getResources().getText(R.string.app_name);
		setTitle(title + " Pro");
		buyButton.setVisibility(View.GONE);
	}

	/**
	 * Back is consumed on both down and up, and exitApp runs only on the down event, so one press
	 * exits once.
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				exitApp();
			return true;
		}
		return super.dispatchKeyEvent(event);
	}

	/**
	 * Request 1 is the player, 2–4 are the Settings, Pro and Help screens, and 5 is the purchase
	 * flow.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (isKinoVr) {
				finish();
				return;
			}
		} else if (requestCode == 2 || requestCode == 3 || requestCode == 4) {
			// The result code from a Settings, Pro or Help screen picks which of them opens next,
			// so those screens can hand off to each other. Any other result ends the chain.
			Intent intent = new Intent("android.intent.action.VIEW");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			Bundle bundle = new Bundle();
			// "a" is true only when pro is not unlocked and an upgrade has been offered.
			bundle.putBoolean("a", (proUnlocked || !proOffered) ? false : true);
			intent.putExtras(bundle);
			if (resultCode == 2) {
				intent.setClassName(this, PreferencesActivity.class.getName());
				startActivityForResult(intent, 2);
			} else if (resultCode == 3) {
				intent.setClassName(this, ProActivity.class.getName());
				startActivityForResult(intent, 3);
			} else if (resultCode == 4) {
				intent.setClassName(this, HelpActivity.class.getName());
				startActivityForResult(intent, 4);
			}
		} else if (requestCode == 5) {

			// A null result intent cannot carry purchase data, so the error is logged and nothing
			// else happens.
			if (data == null) {
				DebugLog.logError("iap0");
				return;
			}

			// The response code is read with ProActivity's helper, not the one in this class.
			int responseCode = ProActivity.getResponseCode(data);
			String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
			String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

			// Pro is unlocked only when both the purchase data and its signature are present and
			// pass PurchaseVerifier with the key from getPublicKey.
			if (resultCode == RESULT_OK && responseCode == 0) {
				if (purchaseData != null && dataSignature != null) {
					if (PurchaseVerifier.verifyPurchase(getPublicKey(this), purchaseData, dataSignature)) {
						unlockPro();
						if (nameDialog != null) {
							nameDialog.dismiss();
						}
						FlurryAgent.logEvent("purok");
					} else {
						DebugLog.logError("iap2");
					}
				} else {
					DebugLog.logError("iap1");
				}
				if (nameDialog != null) {
					nameDialog.dismiss();
				}
			} else if (resultCode == RESULT_OK) {
				DebugLog.logError("iap3");
				if (nameDialog != null) {
					nameDialog.dismiss();
				}
			} else if (resultCode == RESULT_CANCELED) {
				FlurryAgent.logEvent("purcan");
				// A cancel with response 4, 5 or 6 hides the buy button and dismisses the dialog.
				// Other cancels leave both as they are.
				if (responseCode == 4 || responseCode == 6 || responseCode == 5) {
					buyButton.setVisibility(View.GONE);
					DebugLog.logError("iap4");
					if (nameDialog != null) {
						nameDialog.dismiss();
					}
				}
			} else {
				DebugLog.logError("iap5");
				if (nameDialog != null) {
					nameDialog.dismiss();
				}
			}
		}
	}

	/**
	 * Takes the signed-in account name, matches it to a device account of type "com.google" and
	 * requests an OAuth2 token asynchronously. With no name or no match, nothing is requested.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {

		try {
			googleAccountName = Plus.AccountApi.getAccountName(googleApiClient);
		} catch (Exception e) {
			DebugLog.logError("AMex0");
			return;
		}

		if (googleAccountName == null) {
			return;
		}

		Account account = null;
		// Account names are compared exactly; the first match is used.
		Account[] accounts = accountManager.getAccountsByType("com.google");
		for (Account a : accounts) {
			if (a.name.equals(googleAccountName)) {
				account = a;
				break;
			}
		}

		if (account != null) {
			try {
				// The token arrives in GoogleAuthCallback.
				accountManager.getAuthToken(account, "oauth2:https://www.googleapis.com/auth/googletalk", null, this, new GoogleAuthCallback(), null);
			} catch (Exception e) {
				DebugLog.logError("AMex");
			}
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
	}

	@Override
	public void onConnectionFailed(ConnectionResult errorCode) {
	}

	/**
	 * Stores the token and hands name and token to the native client.
	 */
	private final class GoogleAuthCallback implements AccountManagerCallback<Bundle> {
		@Override
		public void run(AccountManagerFuture<Bundle> future) {
			try {
				// Any exception while getting the result is swallowed, leaving authToken
				// unchanged.
				Bundle bundle = future.getResult();
				authToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
				nativeLib.SetGoogleName(googleAccountName, authToken);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The actions use contextPosition, captured when the menu opened. Remove and set-password
	 * check it against the current size; connect relies on the check inside launchSession.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == R.id.connect) {
			launchSession(contextPosition);
			return true;
		} else if (itemId == R.id.remove) {
			if (contextPosition < servers.size()) {
				nativeLib.ClearPw(servers.get(contextPosition).serverId);
			}
			return true;
		} else if (itemId == R.id.set_password) {
			if (contextPosition < servers.size()) {
				showPasswordDialog(servers.get(contextPosition).serverId);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up window, display data, preferences, buttons, pro state, billing, ads and the Google
	 * client. The client itself is started later, in onResume.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
		StrictMode.setThreadPolicy(policy);

		isKinoConsole = getResources().getBoolean(R.bool.KINOCONSOLE);
		isKinoVr = getResources().getBoolean(R.bool.KINOVR);

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		// Refresh rates outside 20–120 Hz are replaced, so a reported 0 or 144 becomes 60.
		refreshRate = display.getRefreshRate();
		if (refreshRate < 20.0f || refreshRate > 120.0f)
			refreshRate = 60.0f;
		display.getMetrics(metrics);
		screenWidth = metrics.widthPixels;
		screenHeight = metrics.heightPixels;

		WifiManager wifiman = (WifiManager) getSystemService(WIFI_SERVICE);
		multicastLock = wifiman.createMulticastLock("mydebuginfo");
		// With reference counting off, one release frees the lock however many times startClient
		// acquired it.
		multicastLock.setReferenceCounted(false);

		if (sessionState == ConnectionState.STATE_IDLE) {
			sessionState = ConnectionState.STATE_ACTIVE;
		}

		servers = new ArrayList<ServerEntry>();

		// "taysi" in "myPrefs" is the local pro flag. The isKinoVr branch below may overwrite it
		// from a shared file.
		SharedPreferences prefs = getSharedPreferences("myPrefs", MODE_PRIVATE);
		proUnlocked = prefs.getBoolean("taysi", false);
		SharedPreferences prefs2 = PreferenceManager.getDefaultSharedPreferences(RemoteDesktopActivity.this);
		
		// "preferences_vrmode" gets "0" only when it is missing. Without pro, stretch and distance
		// are reset on every start.
		if (!prefs2.contains("preferences_vrmode")) { 
			SharedPreferences.Editor editor = prefs2.edit(); 
			editor.putString("preferences_vrmode", "0"); 
			editor.apply(); 
		}
		
		if (!proUnlocked) { 
			SharedPreferences.Editor editor = prefs2.edit(); 
			editor.putBoolean("preferences_stretch", false); 
			editor.putString("preferences_dist", "60"); 
			editor.apply(); 
		}

		Button buttonList = (Button) findViewById(R.id.buttonList);
		// The list button is disabled.
		buttonList.setEnabled(false);
		final Button buttonSettings = (Button) findViewById(R.id.buttonSettings);
		buttonSettings.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.setClassName(RemoteDesktopActivity.this, PreferencesActivity.class.getName());
				Bundle bundle = new Bundle();
				bundle.putBoolean("a", (proUnlocked || !proOffered) ? false : true);
				intent.putExtras(bundle);
				startActivityForResult(intent, 2);
			}
		});
		buyButton = (Button) findViewById(R.id.buttonBuy);
		// Hidden until the billing check finds no verified purchase.
		buyButton.setVisibility(View.GONE);

		if (!isKinoVr) {
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent("android.intent.action.VIEW");
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					intent.setClassName(RemoteDesktopActivity.this, ProActivity.class.getName());
					startActivityForResult(intent, 3);
				}
			});
		}
		final Button buttonHelp = (Button) findViewById(R.id.buttonHelp);
		buttonHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent("android.intent.action.VIEW");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
				intent.setClassName(RemoteDesktopActivity.this, HelpActivity.class.getName());
				Bundle bundle = new Bundle();
				bundle.putBoolean("a", (proUnlocked || !proOffered) ? false : true);
				intent.putExtras(bundle);
				startActivityForResult(intent, 4);
			}
		});

		if (isKinoVr) {
			buttonList.setVisibility(View.GONE);
			buttonSettings.setVisibility(View.GONE);
			buttonHelp.setVisibility(View.GONE);

			// The pro flag is shared between packages through the owner's world-readable "prefs"
			// file. The owner writes it; others read it. If the owner is not installed, the local
			// value stays.
			if (getPackageName().equals("com.tallelio.kinovr")) {
				@SuppressWarnings("deprecation")
				final SharedPreferences prefs2b = getSharedPreferences("prefs", MODE_WORLD_READABLE);
				SharedPreferences.Editor editor = prefs2b.edit();
				editor.putBoolean("taysi", proUnlocked);
				editor.apply();
			} else {
				try {
					Context remotePackageContext = createPackageContext("com.tallelio.kinovr", 0);
					SharedPreferences remotePreferences = remotePackageContext.getSharedPreferences("prefs", MODE_PRIVATE);
					boolean proPurchased = remotePreferences.getBoolean("taysi", false);
					proUnlocked = proPurchased;
				} catch (PackageManager.NameNotFoundException ex) {
				}
			}
		}

		scrollView = (ScrollView) findViewById(R.id.scrollView);
		errorView = (LinearLayout) findViewById(R.id.error_view);
		searchView = (LinearLayout) findViewById(R.id.search_view);

		// One package variant also shows the right-hand search and error views.
		if (getPackageName().equals("com.tallelio.kinovrgear")) {
			RelativeLayout rel1 = (RelativeLayout) findViewById(R.id.search_view_right);
			rel1.setVisibility(View.VISIBLE);
			TextView rtxt = (TextView) findViewById(R.id.error_view_right);
			rtxt.setVisibility(View.VISIBLE);
		}

		// Billing is bound only while pro is locked. Its callback either unlocks pro or offers the
		// upgrade.
		if (!proUnlocked) {
			billingConnection = new ServiceConnection() {
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {

					// A previously owned purchase is checked each time the service connects,
					// before any offer is made.
					billingService = IInAppBillingService.Stub.asInterface(service);
					String packageName = getPackageName();

					try {
						// check that in-app-billing API is supported
						int response = billingService.isBillingSupported(3, packageName, "inapp");
						// A non-zero reply means in-app billing version 3 is not supported, so no
						// purchase is checked and no offer is made.
						if (response != 0) {
							FlurryAgent.logEvent("bnsup");
							return;
						}

						final Bundle ownedItems = billingService.getPurchases(3, packageName, "inapp", null);

						response = getResponseCode(ownedItems);
						if (response != 0) {
							DebugLog.logCode(DebugLog.Code.ERROR);
							return;
						}

						// All three lists are required. Data and signatures are paired by index up
						// to the shorter list, and the first pair that verifies unlocks pro.
						if (ownedItems.containsKey("INAPP_PURCHASE_ITEM_LIST") && ownedItems.containsKey("INAPP_PURCHASE_DATA_LIST")
								&& ownedItems.containsKey("INAPP_DATA_SIGNATURE_LIST")) {

							ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
							ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");

							int purchaseCount = purchaseDataList == null ? 0 : purchaseDataList.size();
							int signatureCount = signatureList == null ? 0 : signatureList.size();

							// try find valid authentic purchase
							int count = (purchaseCount < signatureCount) ? purchaseCount : signatureCount;
							for (int i = 0; i < count; ++i) {
								final String purchaseData = purchaseDataList.get(i);
								final String dataSignature = signatureList.get(i);
								if (PurchaseVerifier.verifyPurchase(getPublicKey(RemoteDesktopActivity.this), purchaseData, dataSignature)) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											unlockPro();
										}
									});
									return;
								}
							}
						} else {
							DebugLog.logCode(DebugLog.Code.ERROR);
							return;
						}

						// no pro version purchased

						proOffered = true;
						// Reaching this point means no purchase verified. When isKinoVr, any
						// earlier upgrade dialog with the same tag is removed before a new one is
						// shown; otherwise the buy button appears.
						if (isKinoVr) {

							FragmentManager fm = getFragmentManager();
							Fragment prev = fm.findFragmentByTag("fragment_edit_name");
							if (prev != null) {
								fm.beginTransaction().remove(prev).commit();
							}

							nameDialog = new UpgradeDialogFragment();
							nameDialog.show(fm, "fragment_edit_name");

						} else {
							buyButton.setVisibility(View.VISIBLE);
						}

					} catch (RemoteException e) {
						DebugLog.logCode(DebugLog.Code.ERROR);
					}
				}

				@Override
				public void onServiceDisconnected(ComponentName name) {
					billingService = null;
				}
			};

			if (!proUnlocked) {
				// The binding intent names its package explicitly, as newer Android versions
				// require for service intents.
				Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				bindService(serviceIntent, billingConnection, Context.BIND_AUTO_CREATE);
			}
		}

		WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
		int ip = wifiInfo.getIpAddress();

		// Ads are set up only without isKinoVr or pro, with a Wi-Fi IPv4 address (ip not 0) and
		// with a "gcc" count above 2.
		if (!isKinoVr && !proUnlocked && ip != 0 && PreferenceManager.getDefaultSharedPreferences(this).getInt("gcc", 0) > 2) {

			if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) == ConnectionResult.SUCCESS) {
				interstitialAd = new InterstitialAd(this);
				interstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
				// The pending index is cleared after the launch call, so that call skips the ad
				// branch in launchSession.
				interstitialAd.setAdListener(new AdListener() {
					@Override
					public void onAdClosed() {
						launchSession(pendingAdIndex);
						pendingAdIndex = -1;
					}
				});
			}

			// The ad network is picked at random once and stored under "useAdColony", so each
			// install keeps the same network.
			boolean useAdColony = false;
			if (prefs2.contains("useAdColony")) {
				useAdColony = prefs2.getBoolean("useAdColony", false);
			} else {
				Random rnd = new Random();
				useAdColony = rnd.nextBoolean();
				SharedPreferences.Editor editor = prefs2.edit();
				editor.putBoolean("useAdColony", useAdColony);
				editor.apply();
			}
			DebugLog.logEvent("ad", "useAdColony", useAdColony ? "1" : "0");

			if (useAdColony) {
				final String APP_ID = getResources().getText(R.string.adcolonyAppId).toString();
				final String ZONE_ID = getResources().getText(R.string.adcolonyZoneId).toString();
				com.adcolony.sdk.b.a(RemoteDesktopActivity.this, APP_ID, ZONE_ID);
				// The no-argument a() launches the pending session, a(ad) stores the ad for
				// launchSession, and b() registers this same listener again.
				com.adcolony.sdk.b.a(ZONE_ID, new com.adcolony.sdk.h() {
					@Override
					public void a() {
						launchSession(pendingAdIndex);
						pendingAdIndex = -1;
					}

					@Override
					public void a(com.adcolony.sdk.g ad) {
						// keep the received ad for the next launch
						adColonyAd = ad;
					}

					@Override
					public void b() {
						// request a new ad
						com.adcolony.sdk.b.a(ZONE_ID, this);
					}
				});
			} else {
				vungle.init(RemoteDesktopActivity.this, getResources().getText(R.string.vungleAppId).toString());

				final EventListener vungleListener = new EventListener() {
					// Both the end of an ad and an unavailable ad launch the pending session on
					// the UI thread, so a failed ad still starts the session.
					@Override
					public void onAdEnd(final boolean wasSuccessfulView, final boolean wasCallToActionClicked) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								launchSession(pendingAdIndex);
								pendingAdIndex = -1;
							}
						});
					}

					@Override
					public void onAdStart() {
					}

					@Override
					public void onAdUnavailable(String reason) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								launchSession(pendingAdIndex);
								pendingAdIndex = -1;
							}
						});
					}

					@Override
					public void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis) {
					}

					@Override
					public void onAdPlayableChanged(boolean isAdPlayable) {
					}
				};
				vungle.setEventListeners(vungleListener);
			}
		}

		// Always built, but onStart connects it only when "preferences_oauth" is set.
		googleApiClient = new GoogleApiClient.Builder(this).addConnectionCallbacks(this).addOnConnectionFailedListener(this).addApi(Plus.API).addScope(new Scope("https://www.googleapis.com/auth/googletalk")).build();
		accountManager = AccountManager.get(this);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.context_menu, menu);
		// Menu items are hidden by status: remove for 0 and 2, set-password except for status 2 in
		// console mode, and connect for anything other than status 1 outside console mode.
		contextPosition = v.getId();
		if (contextPosition < servers.size()) {
			ServerEntry server = servers.get(contextPosition);
			if (server.status == 0 || server.status == 2) {
				MenuItem item = menu.findItem(R.id.remove);
				item.setVisible(false);
			}
			if (server.status != 2 || !isKinoConsole) {
				MenuItem item = menu.findItem(R.id.set_password);
				item.setVisible(false);
			}
			if (server.status != 1 && !isKinoConsole) {
				MenuItem item = menu.findItem(R.id.connect);
				item.setVisible(false);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		if (!isKinoVr) {
			// Item ids 1–4 match the switch in onOptionsItemSelected. The version entry has id 0,
			// so choosing it does nothing. When isKinoVr is set, the menu stays empty.
			menu.add(0, 2, 0, R.string.new_connection).setIcon(android.R.drawable.ic_media_play);
			menu.add(0, 3, 0, R.string.help).setIcon(android.R.drawable.ic_menu_help);
			menu.add(0, 1, 0, R.string.settings).setIcon(android.R.drawable.ic_menu_preferences);
			try {
				PackageManager pm = getPackageManager();
				String packageName = getPackageName();
				PackageInfo info;
				info = pm.getPackageInfo(packageName, 0);
				String versionName = info.versionName;
				CharSequence version = getResources().getText(R.string.version);
				String title = version + " " + versionName;
				menu.add(title).setIcon(android.R.drawable.ic_menu_info_details);
			} catch (Exception e) {
			}
			menu.add(0, 4, 0, R.string.exit).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
		}
		return true;

	}

	@Override
	protected void onDestroy() {

		vungle.clearEventListeners();

		// billingService is null before connection and after disconnect, and unbinding is skipped
		// in both cases.
		if (billingConnection != null && billingService != null) {
			unbindService(billingConnection);
		}

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("a", (proUnlocked || !proOffered) ? false : true);
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		intent.putExtras(bundle);
		switch (item.getItemId()) {
		case 1:
			intent.setClassName(this, PreferencesActivity.class.getName());
			startActivityForResult(intent, 2);
			break;
		// The typed address goes to nativeLib.AddServer unchanged.
		case 2:
			FlurryAgent.logEvent("manualAdd");
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("Connect to address:");
			final EditText text = new EditText(this);
			alert.setView(text);
			alert.setPositiveButton("Connect", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					String addressString = text.getText().toString();
					nativeLib.AddServer(addressString);
				}
			});
			alert.setNegativeButton("Cancel", null);
			alert.show();
			break;
		case 3:
			intent.setClassName(this, HelpActivity.class.getName());
			startActivityForResult(intent, 4);
			break;
		case 4:
			exitApp();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		
		// Polling, the connectivity receiver and the multicast lock exist only between onResume
		// and onPause.
		pollHandler.removeCallbacks(serverPoller);
		
		resumed = false;
		if (connectivityReceiver != null) {
			unregisterReceiver(connectivityReceiver);
			connectivityReceiver = null;
		}
		if (multicastLock.isHeld()) {
			multicastLock.release();
		}
		
		vungle.onPause();
		
		super.onPause();
	}

	@Override
	protected void onResume() {

		super.onResume();

		resumed = true;
		
		// The pro flag is reloaded on each resume: from the shared "prefs" file in one package (a
		// missing owner means not pro), otherwise from "myPrefs".
		if (getPackageName().equals("com.tallelio.kinovrgear")) {
			try {
				Context remotePackageContext = createPackageContext("com.tallelio.kinovr", 0);
				SharedPreferences remotePreferences = remotePackageContext.getSharedPreferences("prefs", MODE_PRIVATE);
				boolean proPurchased = remotePreferences.getBoolean("taysi", false);
				proUnlocked = proPurchased;
			} catch (PackageManager.NameNotFoundException ex) {
				proUnlocked = false;
			}
		} else {
			proUnlocked = getSharedPreferences("myPrefs", MODE_PRIVATE).getBoolean("taysi", false);
		}

		if (proUnlocked) {
			CharSequence title = getResources().getText(R.string.app_name);
			setTitle(title + " Pro");
		}
		proUnlocked = (proUnlocked) ? true : false;
		// The buy button is hidden when pro is unlocked or no offer has been made yet.
		if (proUnlocked || !proOffered) {
			buyButton.setVisibility(View.GONE);
		}

		// The search view shows until a list or an error arrives.
		searchView.setVisibility(View.VISIBLE);
		scrollView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);

		updateLocalAddress();

		// The current native config is saved to "pcc" before startClient reads it back.
		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		byte[] conf = nativeLib.GetClientConfig();
		if (conf != null) {
			String encodedConfig = ConfigCodec.encode(conf);
			editor.putString("pcc", encodedConfig);
		}
		editor.apply();

		startClient();

		// set up intent filter for connected networks
		if (localAddress == null) {
			// Registered only when there is no LAN address. On a connected network it looks for an
			// address again and restarts the client once one is found. It stays registered until
			// onPause.
			connectivityReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
						ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
						if (cm != null) {
							NetworkInfo netInfo = cm.getActiveNetworkInfo();
							if (netInfo != null) {
								NetworkInfo.State netState = netInfo.getState();
								if (NetworkInfo.State.CONNECTED.equals(netState)) {
									updateLocalAddress();
									if (localAddress != null) {
										stopClient();
										startClient();
									}
								}
							}
						}
					}
				}
			};
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			registerReceiver(connectivityReceiver, filter);
		}

		// The list is fetched and drawn at once; JListUpdated redraws it later.
		requestServerList();
		populateServerList();
		
		// When isKinoVr is set, serverPoller checks every second for an entry to launch.
		if (isKinoVr) {
			pollHandler.postDelayed(serverPoller, 1000);
		}
	}

	/**
	 * Launches every entry with status 1. Once anything is launched it stops rescheduling;
	 * otherwise it runs again in 1000 ms until onPause removes it.
	 */
	private Runnable serverPoller = new Runnable() {
		@Override
		public void run() {
			
			boolean running = false;
			for (int i = 0; i < servers.size(); ++i) {
				if (servers.get(i).status == 1) {
					launchSession(i);
					running = true;
				}
			}
			if (!running) {
				pollHandler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	public void onStart() {
		super.onStart();

		DebugLog.logEvent("cli", "ver", proUnlocked ? "1" : "0");
		DebugLog.logEvent("cli", "maxfps", Float.toString(refreshRate));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RemoteDesktopActivity.this);
		// Google sign-in starts only when the user has enabled "preferences_oauth".
		if (prefs.getBoolean("preferences_oauth", false)) {
			googleApiClient.connect();
		}
	}

	@Override
	public void onStop() {
		super.onStop();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RemoteDesktopActivity.this);
		DebugLog.logEvent("gle", "cnf", prefs.getBoolean("preferences_oauth", false) ? "1" : "0");
		DebugLog.logEvent("gle", "log", nativeLib.GetGoogleStatus() == 1 ? "1" : "0");

		// The app count is rounded down to a multiple of 5, so 13 is logged as 10.
		if (isKinoConsole)
			DebugLog.logEvent("peli", "appCount", String.valueOf((servers.size() / 5) * 5));

		// Discovery and the Google connection are stopped on every stop and restarted from onStart
		// and onResume.
		nativeLib.StopSearch();
		googleApiClient.disconnect();
	}
}
