// Stand-in for Vungle's ad event listener; the ad stand-in never calls it.
package com.vungle.publisher;

public interface EventListener {
	void onAdEnd(boolean wasSuccessfulView, boolean wasCallToActionClicked);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdPlayableChanged(boolean isAdPlayable);
}
