// Stand-in for Vungle's ad publisher: it never has an ad to play.
package com.vungle.publisher;

import android.content.Context;

public final class VunglePub {
	private static final VunglePub INSTANCE = new VunglePub();

	public static VunglePub getInstance() {
		return INSTANCE;
	}

	public void init(Context context, String appId) {
	}

	public boolean isAdPlayable() {
		return false;
	}

	public void playAd() {
	}

	/**
	 * Drops listeners; Vungle's SDK registers them.
	 */
	public void setEventListeners(EventListener... listeners) {
	}

	public void clearEventListeners() {
	}

	public void onResume() {
	}

	public void onPause() {
	}
}
