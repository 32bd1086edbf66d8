/*
 * Handler subclass that links Wi-Fi Direct sink setup with native session control. Its constructor
 * records itself as the static instance, opens a P2P channel on the constructing thread's looper,
 * then starts two threads and native Mairplay. requestPeerThread keeps WFD info applied while
 * Wi-Fi is on and, while discovery is enabled, starts listening every 10 seconds; while discovery
 * is disabled it waits until startDiscoverPeers notifies it. MonitorThread turns native events
 * into sticky MCAST_STATE_CHANGED broadcasts or START_DEMO. The flags wfdup, toSetWFDinfo and
 * mStartDiscoverPeers are shared between these threads, the P2P callbacks and external callers.
 */
package com.telteren.android.mcast;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;
import android.util.Slog;

public class MCastStateTracker extends Handler {
	private static final String TAG = "MCastStateTracker";

	/**
	 * Holds the most recently constructed tracker; it is null until a constructor has run.
	 */
	private static MCastStateTracker sInstance;
	private MonitorThread mMonitor;
	private requestPeerThread mPeerThread;
	private Context mContext;
	public MCastNative mMCastNative;
	/**
	 * When false, requestPeerThread waits until startDiscoverPeers sets it to true and notifies.
	 */
	private boolean mStartDiscoverPeers;
	/**
	 * True means WFD info still has to be sent; it is reset when Wi-Fi closes, when sending fails,
	 * or through enableWFD(true).
	 */
	private boolean toSetWFDinfo = true;
	private WifiManager mWifiManager;
	/**
	 * Set true only by a successful setWFDInfo callback; listening happens only while it is true.
	 */
	private boolean wfdup = false;
	private final WifiP2pManager mWifiP2pManager;
	private final WifiP2pManager.Channel mWifiP2pChannel;
	private String mHost;
	private int mPort;

	public MCastStateTracker(Context context) {
		mContext = context;
		mMCastNative = new MCastNative();
		sInstance = this;

		mMonitor = new MonitorThread();
		mPeerThread = new requestPeerThread();

		mWifiManager = (WifiManager) mContext
				.getSystemService(Context.WIFI_SERVICE);
		mWifiP2pManager = (WifiP2pManager) context
				.getSystemService(Context.WIFI_P2P_SERVICE);
		// P2P callbacks are delivered on this handler's looper, which is the looper of the thread
		// running the constructor.
		mWifiP2pChannel = mWifiP2pManager.initialize(context, getLooper(),
				null);
		mStartDiscoverPeers = true;

		// Starts both threads, so a second call on the same object would throw
		// IllegalThreadStateException.
		startMCast();
	}

	class requestPeerThread extends Thread {
		public requestPeerThread() {
			super("requestPeerThread");
		}

		@Override
		public void run() {
			while (true) {
				// check there if wifi open ,if not reset wfdup and toSetWFDinfo
				// value
				if (wfdup && !mWifiManager.isWifiEnabled()) {
					Slog.d(TAG, "wifi is closed");
					wfdup = false;
					toSetWFDinfo = true;
				}// set wfdinfo
				else if (!wfdup && toSetWFDinfo
						&& mWifiManager.isWifiEnabled()) {
					Slog.d(TAG, "enable wfd and set wfd info");
					// Cleared before the asynchronous call so the next 800 ms pass does not send
					// it again while the result is pending.
					toSetWFDinfo = false;
					WifiP2pWfdInfo wfdInfo = new WifiP2pWfdInfo();
					wfdInfo.setEnabled(true);
					// primary sink
					wfdInfo.setDeviceType(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK);
					wfdInfo.setSessionAvailable(true);
					wfdInfo.setControlPort(7236);
					wfdInfo.setMaxThroughput(50);
					mWifiP2pManager.setWFDInfo(mWifiP2pChannel, wfdInfo,
							new WifiP2pManager.ActionListener() {

								@Override
								public void onSuccess() {
									wfdup = true;
									Slog.d(TAG,
											"Successfully set WFD info.");
								}

								@Override
								public void onFailure(int reason) {
									wfdup = false;
									toSetWFDinfo = true;
									Slog.d(TAG,
											"Failed to set WFD info with reason "
													+ reason + ".");
								}

							});
				}
				// Locks on this thread object, the same monitor that startDiscoverPeers notifies.
				synchronized (this) {
					// For example, with WFD up and discovery on, it listens and waits 10 s; with
					// discovery off, it waits until notified; otherwise, it polls every 800 ms.
					if (wfdup && mStartDiscoverPeers) {
						mcastListen();
						try {
							// listen again every 10 seconds
							wait(10000);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} else if (!mStartDiscoverPeers) {
						try {
							Slog.d(TAG, "wait");
							wait();// wait to be notified
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					} else {
						try {
							// check wifi and set wfd every 0.8 seconds
							wait(800);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}
					}
				}
			}
		}
	}

	public static MCastStateTracker getInstance() {
		return sInstance;
	}

	public void stopMiracast() {
		mMCastNative.nativeStopMiracast();
	}

	public void startMCast() {
		mMonitor.start();
		mPeerThread.start();
		mMCastNative.nativeStartMairplay();
	}

	public void startTspTask() {
		mMCastNative.nativeStartTspTask();
	}

	public void MouseClick(int x,int y,boolean touchdown){
		mMCastNative.nativeMouseClick(x,y,touchdown);
	}

	public void MouseMove(int x,int y){
		mMCastNative.nativeMouseMove(x,y);
	}

	class MonitorThread extends Thread {
		public MonitorThread() {
			super("MCastMonitor");
		}

		@Override
		public void run() {
			while (true) {
				String eventStr = mMCastNative.nativeWaitForEvent();
				Slog.d(TAG, "eventStr: " + eventStr);
				if (eventStr != null) {
                    if (eventStr.equals("miracast_stop")) {
                        // After a stop, peer discovery is resumed so a new source can connect.
                        sInstance.IntentBroadcast("miracast_stop");
                        startDiscoverPeers();
                    } else if (eventStr.equals("miracast_play")) {
                        sInstance.IntentBroadcast("miracast_play");
                    } else if (eventStr.equals("mairplay_playphoto")) {
                        // A photo event launches the demo activity through the START_DEMO
                        // broadcast that the service handles.
                        sInstance.startMCastDemo();
                    } else if (eventStr.equals("mairplay_stopphoto")) {
                        sInstance.IntentBroadcast("mairplay_stopphoto");
                    }
				}
			}
		}
	}

	private void mcastListen() {
		mWifiP2pManager.startListening(mWifiP2pChannel,
				new WifiP2pManager.ActionListener() {
					@Override
					public void onSuccess() {
						Slog.d(TAG, "mcast listen succeeded");
					}

					@Override
					public void onFailure(int reason) {
						Slog.d(TAG, "mcast listen failed with reason "
								+ reason + ".");
					}
				});
	}

	private void startMCastDemo() {
		Intent intent = new Intent("com.telteren.android.mcast.START_DEMO");
		mContext.sendBroadcast(intent);
	}

	public void IntentBroadcast(String extraArg) {
		Intent intent = new Intent("com.telteren.android.mcast.MCAST_STATE_CHANGED");
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.putExtra("extraArg", extraArg);
		// Sticky, so the activity still gets the latest state when it registers its receiver after
		// the broadcast was sent.
		mContext.sendStickyBroadcast(intent);
	}

	/**
	 * Order matters: the activity is launched and told connect is in progress, arming its timeout,
	 * before the native session starts.
	 */
	public void runMiracast(String host, int port) {
		mHost = host;
		mPort = port;
		startMCastDemo();
		IntentBroadcast("miracast_connect");
		mMCastNative.nativeStartMiracast(mHost, mPort);
	}

	public void startDiscoverPeers() {
		Slog.d(TAG, "startDiscoverPeers");
		mStartDiscoverPeers = true;
		synchronized (mPeerThread) {
			Slog.d(TAG, "restart peer thread");
			// Wakes the thread from an indefinite or timed wait so the new flag is seen at once.
			mPeerThread.notify();
		}
	}

	public void stopDiscoverPeers() {
		Slog.d(TAG, "stopDiscoverPeers");
		// Takes effect at the thread's next check, after any current timed wait ends.
		mStartDiscoverPeers = false;
	}

	public void enableWFD(boolean enable) {
		Slog.d(TAG, "enableWFD: " + enable);
		// Passing false changes nothing; true makes requestPeerThread send the WFD info again.
		if (enable) {
			wfdup = false;
			toSetWFDinfo = true;
		}
	}

}
