package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;

final class VideoPlayerActivity$19
  implements DialogInterface.OnClickListener
{
  VideoPlayerActivity$19(VideoPlayerActivity activity)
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
