package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;

final class VideoPlayerActivity$22
  implements DialogInterface.OnClickListener
{
  VideoPlayerActivity$22(VideoPlayerActivity activity)
  {
  }

  /**
   * Does nothing, so the button only dismisses the dialog.
   */
  @Override
  public final void onClick(DialogInterface dialog, int whichButton)
  {
  }
}
