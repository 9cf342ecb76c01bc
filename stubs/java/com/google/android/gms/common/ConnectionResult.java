// Stand-in for Google Play services' ConnectionResult; the sign-in stand-in never fails, so no
// result has a resolution.
package com.google.android.gms.common;

import android.app.Activity;

public final class ConnectionResult {
	public static final int SUCCESS = 0;

	public boolean hasResolution() {
		return false;
	}

	public void startResolutionForResult(Activity activity, int requestCode) throws android.content.IntentSender.SendIntentException {
		throw new android.content.IntentSender.SendIntentException("No resolution");
	}
}
