// Stand-in for the platform's Wi-Fi P2P calls that Robolectric leaves empty: setWFDInfo and startListening.
// Both answer on the looper that the channel was made with: success, or the failure that a test asks for
// next. It keeps the Wi-Fi Display info last set, how often it was set, and how often listening was asked.
package com.android.mcastdemo.stubs;

import android.content.Context;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

@Implements(WifiP2pManager.class)
public class ShadowWfdWifiP2pManager extends ShadowWifiP2pManager {
	public volatile WifiP2pWfdInfo wfdInfo;
	public volatile int wfdInfoSets;
	public volatile int listens;
	private volatile int nextFailure = -1;
	private Handler handler;

	@Override
	@Implementation
	protected Channel initialize(Context context, Looper looper, ChannelListener listener) {
		handler = new Handler(looper);
		return super.initialize(context, looper, listener);
	}

	@Implementation
	protected void setWFDInfo(Channel channel, WifiP2pWfdInfo info, ActionListener listener) {
		wfdInfo = info;
		wfdInfoSets++;
		answer(listener);
	}

	@Implementation
	protected void startListening(Channel channel, ActionListener listener) {
		listens++;
		answer(listener);
	}

	@Override
	public void setNextActionFailure(int reason) {
		nextFailure = reason;
	}

	private void answer(ActionListener listener) {
		int failure = nextFailure;
		nextFailure = -1;
		handler.post(() -> {
			if (failure < 0) {
				listener.onSuccess();
			} else {
				listener.onFailure(failure);
			}
		});
	}
}
