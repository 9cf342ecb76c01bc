/*
 * Declares the entry points of the native TallelioRemoteDesktop library and loads that library
 * when the class is first initialized. The Java class holds no fields, so any instance serves only
 * as a handle for calling native code.
 */
package com.tallelio.remotedesktoplib;

import android.view.Surface;

// Native functions implemented in the native library.
public class NativeLib {
	static {
		// If the library is missing or loading is denied, the process exits with status 1 rather
		// than keep native methods that would throw on first call.
		try {
	    	System.loadLibrary("TallelioRemoteDesktop");
		} catch (UnsatisfiedLinkError e) {
	        System.exit(1);
		} catch (SecurityException  e) {
				System.exit(1);
		}
	}
	
	public native boolean ClientStart(RemoteDesktopActivity activity, String googleAccount, String authToken, byte[] localAddress, int interfaceIndex, byte[] clientConfig, int clientConfigSize, int mode, boolean proUnlocked, float refreshRate);
	public native void ConfigChange(int kernelspace, int userspace, int screenWOri, int screenHOri);
	public native void ClientStop();
	public native boolean SendEvent(int scanCode, int keyCode, int down);
	public native boolean GetServerInfos();
	public native boolean GetAppInfos();
	public native void AddServer(String IP);
	public native void SetActivity(VideoPlayerActivity activity);
	public native void Disconnect();
	public native void SetInit();
	public native void SetClose();
	public native void SetRotation(float x, float y, float z);
	public native boolean Connect(VideoPlayerActivity activity, byte[] serverId, String serverName, boolean bAutoSelect);
	public native byte[] GetClientConfig();
	public native void SetPw(byte[] serverId, String password);
	public native void ClearPw(byte[] serverId);
	public native void EnableAudio(boolean enablePlayback);
	public native void StopSearch();
	public native void SetControllerCount(int count);
	public native boolean SendJoystickEvent(int controlId, boolean isPlayer2, float x, float y);
	public native void SetReady(int type, float[] heightmap);
	/**
	 * The settings screen passes the account name and a fresh token after one is obtained, and
	 * passes null for both after sign-out.
	 */
	public native boolean SetGoogleName(String name, String token);
	/**
	 * The settings screen maps 0, 1, 3 and 4 to logging in, logged in, logging out and logged out,
	 * and any other value to failure.
	 */
	public native int GetGoogleStatus();
	public native void AttachSurface(Surface s, int id, int ckey, int vrMode, float distance, boolean vr);
	public native void DetachSurface();
}
