/*
 * Builds a dialog offering an upgrade: the upgrade button hands control to the hosting activity
 * through UpgradeListener, and the continue button only dismisses the dialog. The host activity
 * must implement UpgradeListener, or the cast in the click handler throws ClassCastException.
 */
package com.tallelio.remotedesktoplib;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

public final class UpgradeDialogFragment extends DialogFragment
{
  @Override
  public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = inflater.inflate(R.layout.vrfull, container);

    ImageButton buyButton = (ImageButton)view.findViewById(R.id.upgradeButton);
    buyButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        ((UpgradeListener)UpgradeDialogFragment.this.getActivity()).onUpgrade();
      }
    });
    Button continueButton = (Button)view.findViewById(R.id.continueButton);
    continueButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public final void onClick(View v)
      {
        // The upgrade click above leaves the dialog open; only this button closes it.
        UpgradeDialogFragment.this.getDialog().dismiss();
      }
    });
    return view;
  }

  public interface UpgradeListener
  {
    void onUpgrade();
  }
}
