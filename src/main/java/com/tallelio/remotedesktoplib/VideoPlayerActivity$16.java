package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;
import android.widget.EditText;

final class VideoPlayerActivity$16
  implements DialogInterface.OnClickListener
{
  final VideoPlayerActivity activity;
  final EditText text;

  VideoPlayerActivity$16(VideoPlayerActivity activity, EditText text)
  {
    this.activity = activity;
    this.text = text;
  }

  @Override
  public final void onClick(DialogInterface dialog, int whichButton)
  {
    // Stores the typed password for the server address before connecting. If Connect returns
    // false, the player closes.
    this.activity.client.SetPw(this.activity.serverAddress, this.text.getText().toString());
    if (!this.activity.client.Connect(this.activity, this.activity.serverAddress, this.activity.serverPort, this.activity.connectOptions))
      this.activity.finish();
  }
}
