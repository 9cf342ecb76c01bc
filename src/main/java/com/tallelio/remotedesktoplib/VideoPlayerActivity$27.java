package com.tallelio.remotedesktoplib;

import android.widget.TextView;

final class VideoPlayerActivity$27
  implements Runnable
{
  final TextView view;

  VideoPlayerActivity$27(VideoPlayerActivity activity, TextView view)
  {
    this.view = view;
  }

  @Override
  public final void run()
  {
    // Visibility 8 (GONE) hides the text view when this runnable runs.
    this.view.setVisibility(8);
  }
}
