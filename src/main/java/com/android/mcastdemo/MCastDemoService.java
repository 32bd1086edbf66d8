/*
 * Background service that creates the tracker in onCreate and turns Wi-Fi P2P system broadcasts
 * and custom mcast broadcasts into tracker calls. P2P_CONNECT_CHANGED with a host starts a session
 * once, until a P2P disconnect clears bMiracastStarted. START_DEMO opens the activity. P2P
 * connection changes stop or restart peer discovery, and P2P state changes re-arm WFD setup. The
 * receiver is registered with a permission, so only senders holding it can deliver broadcasts to
 * it.
 */
package com.android.mcastdemo;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.IBinder;
import android.util.Log;

import com.telteren.android.mcast.MCastStateTracker;

public class MCastDemoService extends Service {
	MCastStateTracker mMCastStateTracker = null;
	/**
	 * Prevents a second runMiracast while a session is active; cleared only when the P2P
	 * connection drops.
	 */
	private boolean bMiracastStarted;

	@Override
	public void onCreate() {
		Log.d("MCastDemoService", "onCreate");
		Log.d("MCastDemoService", "MCastDemo version: " + "1.9");
		super.onCreate();

		// Constructing the tracker also sets its static instance and starts its threads and native
		// Mairplay.
		mMCastStateTracker = new MCastStateTracker(this);

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telteren.android.mcast.P2P_CONNECT_CHANGED");
		filter.addAction("com.telteren.android.mcast.START_DEMO");
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		// Requires the sender to hold the mcast permission, so broadcasts from apps without it are
		// dropped.
		registerReceiver(mMCastServiceReceiver, filter,
				"com.telteren.android.mcast.permission.MCAST", null);

		bMiracastStarted = false;
	}

	@Override
	public void onStart(Intent intent, int startID) {
		Log.d("MCastDemoService", "onStart intent: " + intent + " startID: "
				+ startID);
		super.onStart(intent, startID);
	}

	@Override
	public void onDestroy() {
		Log.d("MCastDemoService", "onDistroy");
		stopForeground(true);
		unregisterReceiver(mMCastServiceReceiver);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Binding is not supported; the service is only started.
		return null;
	}

	private BroadcastReceiver mMCastServiceReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d("MCastDemoService", "action, " + intent.getAction());
			if (action
					.equals("com.telteren.android.mcast.P2P_CONNECT_CHANGED")) {
				String host = intent.getStringExtra("host");
				int port = intent.getIntExtra("port", 0);
				Log.d("MCastDemoService", "host: " + host + " port: " + port);
				// A missing host blocks the start, a missing port becomes 0, and repeated connect
				// broadcasts are ignored until the flag is cleared.
				if (host != null && port >= 0 && !bMiracastStarted) {
					bMiracastStarted = true;
					mMCastStateTracker.runMiracast(host, port);
				}
			} else if (action
					.equals("com.telteren.android.mcast.START_DEMO")) {
				startDemoActivity();
			} else if (action
					.equals(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)) {
				NetworkInfo netInfo = intent
						.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				// A connected P2P link pauses discovery; a dropped link ends the session, allows a
				// new runMiracast and resumes discovery.
				if (netInfo.isConnected()) {
					Log.d("MCastDemoService", "wifi p2p connected");
					mMCastStateTracker.stopDiscoverPeers();
				} else {
					Log.d("MCastDemoService", "wifi p2p disconnected");
					bMiracastStarted = false;
					mMCastStateTracker.stopMiracast();
					mMCastStateTracker.startDiscoverPeers();
				}
			} else if (action
					.equals(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)) {
				int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE,
						WifiP2pManager.WIFI_P2P_STATE_DISABLED);
				boolean enable = false;
				if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
					enable = true;
				} else if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
					enable = false;
				}
				Log.d("MCastDemoService", "wifi p2p state change: " + enable);
				// The tracker acts only on true, re-arming its WFD info setup.
				mMCastStateTracker.enableWFD(enable);
			}
		}

	};

	// start demo activity
	private void startDemoActivity() {
		Intent intent = new Intent(this, MCastDemoActivity.class);
		// NEW_TASK is required because the activity is started from a service context rather than
		// from an activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}
}
