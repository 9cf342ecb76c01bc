/*
 * Each timer tick posts the fixed message 1 to the given Handler, so the work runs on the
 * Handler's thread, not the Timer's.
 */
package com.tallelio.remotedesktoplib;

import android.os.Handler;

import java.util.TimerTask;

final class MessageTask extends TimerTask
{
  private Handler handler;
  private int message;

  MessageTask(Handler h)
  {
    this.handler = h;
    this.message = 1;
  }

  @Override
  public final void run()
  {
    this.handler.sendEmptyMessage(this.message);
  }
}
