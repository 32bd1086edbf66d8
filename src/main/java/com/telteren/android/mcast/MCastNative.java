/*
 * Loads two native libraries when constructed and declares the static native entry points that
 * MCastStateTracker uses for sessions, events and pointer input.
 */
package com.telteren.android.mcast;

import android.util.Log;

public class MCastNative {
	public MCastNative() {

		try{
			// Each library is loaded in its own try block, so a caught failure on the first does
			// not skip the second.
			System.loadLibrary("MCast");
		} catch (Exception e) {
			Log.e("MCastNative", "Failed to load libMCast.so while initializing com.telteren.android.mcast; exception was ", e);
		}

		try{
			System.loadLibrary("mcast_jni");
		} catch (Exception e) {
			Log.e("MCastNative", "Failed to load libmcast_jni.so while initializing com.telteren.android.mcast; exception was ", e);
		}
	}

	public native static int nativeStartMiracast(String host, int port);

	/**
	 * MonitorThread calls this in an endless loop and matches the returned string against event
	 * names; null results are skipped.
	 */
	public native static String nativeWaitForEvent();

	public native static void nativeStopMiracast();

	public native static void nativeStartMairplay();

	public native static void nativeStartTspTask();

	public native static void nativeMouseClick(int x,int y,boolean touchdown);

	public native static void nativeMouseMove(int x,int y);
}
