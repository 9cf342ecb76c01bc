package com.tallelio.remotedesktoplib;

import android.content.DialogInterface;

final class VideoPlayerActivity$25
  implements DialogInterface.OnClickListener
{
  final VideoPlayerActivity activity;
  final Integer[] indices;

  VideoPlayerActivity$25(VideoPlayerActivity activity, Integer[] indices)
  {
    this.activity = activity;
    this.indices = indices;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // Maps the list position to an index in controlLayout.buttons.
    int responseCode = this.indices[which];
    this.activity.controlLayout.buttons[responseCode].visible = true;
    this.activity.controlLayout.buttons[responseCode].opacity = 0.7F;
    // Centres the button on the menu point in 0..1 view fractions, then clamps it inside the view.
    // Example: menuX 540 of 1080 wide with size 0.1 gives left 0.45.
    this.activity.controlLayout.buttons[responseCode].left = ((float) this.activity.menuX / this.activity.viewWidth - this.activity.controlLayout.buttons[responseCode].size / 2.0F);
    if (this.activity.controlLayout.buttons[responseCode].left < 0.0F) {
      this.activity.controlLayout.buttons[responseCode].left = 0.0F;
    }
    else if (this.activity.controlLayout.buttons[responseCode].left + this.activity.controlLayout.buttons[responseCode].size > 1.0D) {
      this.activity.controlLayout.buttons[responseCode].left = (1.0F - this.activity.controlLayout.buttons[responseCode].size);
    }
    this.activity.controlLayout.buttons[responseCode].top = ((float) this.activity.menuY / this.activity.viewHeight - this.activity.controlLayout.buttons[responseCode].size / 2.0F);
    if (this.activity.controlLayout.buttons[responseCode].top < 0.0F) {
      this.activity.controlLayout.buttons[responseCode].top = 0.0F;
    }
    else if (this.activity.controlLayout.buttons[responseCode].top + this.activity.controlLayout.buttons[responseCode].size > 1.0D) {
      this.activity.controlLayout.buttons[responseCode].top = (1.0F - this.activity.controlLayout.buttons[responseCode].size);
    }

    // Indices 0-15 are key and gamepad buttons, 16 is the d-pad, and 17-18 are the joysticks.
    if (responseCode < 16) {
      VideoPlayerActivity.access$2900(this.activity, this.activity.controlLayout.buttons[responseCode]);
    }
    else if (responseCode == 16) {
      VideoPlayerActivity.access$3500(this.activity, this.activity.controlLayout.buttons[responseCode]);
    }
    else if (responseCode <= 18)
      this.activity.showJoystick(this.activity.controlLayout.buttons[responseCode]);
  }
}
