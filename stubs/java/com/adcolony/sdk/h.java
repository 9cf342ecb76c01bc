// Stand-in for AdColony's interstitial listener: a() closed, a(ad) filled, b() not filled.
package com.adcolony.sdk;

public abstract class h {
	public void a() {
	}

	public abstract void a(g ad);

	public void b() {
	}
}
