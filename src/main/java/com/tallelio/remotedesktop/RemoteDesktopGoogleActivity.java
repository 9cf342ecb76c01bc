package com.tallelio.remotedesktop;

import com.tallelio.remotedesktoplib.RemoteDesktopActivity;

/**
 * Activity used in this build; all behaviour is inherited from RemoteDesktopActivity.
 */
public class RemoteDesktopGoogleActivity extends RemoteDesktopActivity {
	// Nothing to do - Using regular RemoteDesktopActivity methods.
}
