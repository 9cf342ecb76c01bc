package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;
import android.view.inputmethod.InputMethodManager;

import com.flurry.android.FlurryAgent;

final class VideoPlayerActivity$20
  implements DialogInterface.OnClickListener
{
  final VideoPlayerActivity activity;

  VideoPlayerActivity$20(VideoPlayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Index 0 toggles the soft keyboard, 1 runs access$700, and 2 disconnects. Any other index is
    // ignored.
    if (which == 0)
    {
      InputMethodManager imm = (InputMethodManager)this.activity.getSystemService("input_method");

      if (this.activity.keyboardShown)
        imm.hideSoftInputFromWindow(this.activity.videoView.getWindowToken(), 0);
      else
        imm.toggleSoftInputFromWindow(this.activity.videoView.getWindowToken(), 2, 0);
    }
    else if (which == 1) {
      VideoPlayerActivity.access$700(this.activity);
    } else if (which == 2) {
      FlurryAgent.logEvent("back");
      this.activity.client.Disconnect();
    }
  }
}
