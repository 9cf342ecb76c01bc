// Stand-in for AdColony's interstitial ad; the ad stand-in never makes one.
package com.adcolony.sdk;

public final class g {
	public void show() {
	}
}
