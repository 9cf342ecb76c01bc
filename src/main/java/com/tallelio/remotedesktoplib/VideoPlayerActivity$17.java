package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;

final class VideoPlayerActivity$17
  implements DialogInterface.OnClickListener
{
  final VideoPlayerActivity activity;

  VideoPlayerActivity$17(VideoPlayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton)
  {
    // Positive choice on this dialog simply closes the player.
    this.activity.finish();
  }
}
