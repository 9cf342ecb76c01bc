package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;

import com.flurry.android.FlurryAgent;

final class VideoPlayerActivity$21
  implements DialogInterface.OnClickListener
{
  final VideoPlayerActivity activity;

  VideoPlayerActivity$21(VideoPlayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton)
  {
    // Disconnects from the server without finishing here.
    FlurryAgent.logEvent("back");
    this.activity.client.Disconnect();
  }
}
