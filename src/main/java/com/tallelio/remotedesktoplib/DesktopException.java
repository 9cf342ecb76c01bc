/*
 * Declares a checked exception with an optional message.
 */
package com.tallelio.remotedesktoplib;

public final class DesktopException extends Exception
{
  public DesktopException()
  {
  }

  public DesktopException(String msg)
  {
    super(msg);
  }
}
