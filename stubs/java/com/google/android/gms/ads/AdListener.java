// Stand-in for Google's ad listener; the ad stand-in never calls it.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdClosed() {
	}
}
