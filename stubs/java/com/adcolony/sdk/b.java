// Stand-in for AdColony's entry class (configure, request an interstitial): no request is ever
// filled, so its listener is never called.
package com.adcolony.sdk;

import android.app.Activity;

public final class b {

	public static void a(Activity activity, String appId, String... zoneIds) {
	}

	public static void a(String zoneId, h listener) {
	}
}
