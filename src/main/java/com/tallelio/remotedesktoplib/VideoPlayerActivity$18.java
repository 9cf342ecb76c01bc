package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;

final class VideoPlayerActivity$18
  implements DialogInterface.OnCancelListener
{
  final VideoPlayerActivity activity;

  VideoPlayerActivity$18(VideoPlayerActivity activity)
  {
    this.activity = activity;
  }

  @Override
  public final void onCancel(DialogInterface dialog)
  {
    // Cancelling the dialog, for example with back or an outside tap, also closes the player.
    this.activity.finish();
  }
}
