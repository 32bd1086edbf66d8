/*
 * Robolectric tests for MCastDemoService that send the broadcasts it reacts to. They check the
 * sticky MCast state it broadcasts, the screens it starts, the engine calls recorded by
 * ShadowMCastNative, and the Wi-Fi Display calls counted by ShadowWfdWifiP2pManager. Engine events
 * come from socket threads, so tests poll with await while idling the main looper.
 */
package com.android.mcastdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pWfdInfo;
import android.os.Looper;

import com.android.mcastdemo.stubs.ShadowMCastNative;
import com.android.mcastdemo.stubs.ShadowWfdWifiP2pManager;
import com.telteren.android.mcast.MCastStateTracker;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class MCastDemoServiceTest {
	private static final String MCAST_STATE_CHANGED = "com.telteren.android.mcast.MCAST_STATE_CHANGED";
	private final Application app = RuntimeEnvironment.getApplication();
	private final ShadowWfdWifiP2pManager p2p = Shadow.extract(app.getSystemService(Context.WIFI_P2P_SERVICE));

	/**
	 * Polls every 10 ms, idling the main looper each round so posted work and receivers run, and
	 * fails with "timed out" once 15 s pass without the condition holding.
	 */
	private static void await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 15000; ; Thread.sleep(10)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
		}
	}

	private MCastDemoService startService() {
		return Robolectric.buildService(MCastDemoService.class).create().get();
	}

	private String state() {
		// Registering a null receiver only returns the current sticky state intent, or null if
		// none is kept.
		Intent sticky = app.registerReceiver(null, new IntentFilter(MCAST_STATE_CHANGED));
		return sticky == null ? null : sticky.getStringExtra("extraArg");
	}

	private boolean demoStarted() {
		// Takes the next started activity off the shadow's queue, so each call checks one start
		// and no start is counted twice.
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null && MCastDemoActivity.class.getName().equals(started.getComponent().getClassName());
	}

	private void connectChanged(String host, int port) {
		connectChanged(app, host, port);
	}

	private void connectChanged(Context sender, String host, int port) {
		sender.sendBroadcast(new Intent("com.telteren.android.mcast.P2P_CONNECT_CHANGED")
				.putExtra("host", host).putExtra("port", port));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ServerSocket source() throws Exception {
		// Loopback on a free port with a backlog of one; accept times out after 5 s, so a missing
		// engine connection fails the test instead of hanging it.
		ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		source.setSoTimeout(5000);
		return source;
	}

	@Test
	public void serviceStartsTheTrackerAndTheDemoScreen() throws Exception {
		MCastDemoService service = startService();
		assertSame(service.mMCastStateTracker, MCastStateTracker.getInstance());
		// Connecting succeeds only if starting the service opened the AirPlay photo server socket.
		new Socket(InetAddress.getLoopbackAddress(), ShadowMCastNative.mairplayPort()).close();

		app.sendBroadcast(new Intent("com.telteren.android.mcast.START_DEMO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(demoStarted());
	}

	@Test
	public void p2pConnectStartsOneSession() throws Exception {
		startService();
		try (ServerSocket source = source()) {
			// A missing host, and then a broadcast sent from another package's context, must both
			// be ignored.
			connectChanged(null, source.getLocalPort());
			assertFalse(demoStarted());
			PackageInfo other = new PackageInfo();
			other.packageName = "com.example.other";
			shadowOf(app.getPackageManager()).installPackage(other);
			connectChanged(app.createPackageContext(other.packageName, 0), "127.0.0.1", source.getLocalPort());
			assertFalse(demoStarted());

			connectChanged("127.0.0.1", source.getLocalPort());
			assertTrue(demoStarted());
			assertEquals("miracast_connect", state());
			// Accepting proves the engine connected to the source; closing that connection ends
			// the session.
			source.accept().close();

			// A second connect for the same source must not start another screen.
			connectChanged("127.0.0.1", source.getLocalPort());
			assertFalse(demoStarted());
		}
	}

	@Test
	public void engineEventsBecomeBroadcasts() throws Exception {
		startService();
		try (ServerSocket source = source()) {
			connectChanged("127.0.0.1", source.getLocalPort());
			try (Socket session = source.accept()) {
				// One byte from the source makes the session play; closing it at the end of the
				// try block ends it with miracast_stop.
				session.getOutputStream().write(1);
				await(() -> "miracast_play".equals(state()));
			}
			await(() -> "miracast_stop".equals(state()));
		}

		// Drops the screen start left from the Miracast connect, so only a start caused by the
		// AirPlay sender counts.
		shadowOf(app).clearNextStartedActivities();
		try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), ShadowMCastNative.mairplayPort())) {
			sender.getOutputStream().write(1);
			await(this::demoStarted);
		}
		await(() -> "mairplay_stopphoto".equals(state()));
	}

	@Test
	public void wfdInfoIsSetUntilItSucceedsThenListened() throws Exception {
		// The first Wi-Fi Display call fails with BUSY, so the info is expected to be set twice
		// before listening starts once.
		p2p.setNextActionFailure(WifiP2pManager.BUSY);
		startService();
		await(() -> p2p.listens == 1);

		assertEquals(2, p2p.wfdInfoSets);
		WifiP2pWfdInfo info = p2p.wfdInfo;
		assertTrue(info.isEnabled());
		assertEquals(WifiP2pWfdInfo.DEVICE_TYPE_PRIMARY_SINK, info.getDeviceType());
		assertTrue(info.isSessionAvailable());
		// 7236 and 50 are the control port and maximum throughput the service is expected to
		// advertise.
		assertEquals(7236, info.getControlPort());
		assertEquals(50, info.getMaxThroughput());
	}

	@Test
	public void wifiOffAndP2pEnabledSetItAnew() throws Exception {
		WifiManager wifi = app.getSystemService(WifiManager.class);
		startService();
		await(() -> p2p.listens == 1);

		wifi.setWifiEnabled(false);
		Thread.sleep(11000); // while it listens, the peer thread looks at Wi-Fi every 10 s
		wifi.setWifiEnabled(true);
		// Turning Wi-Fi back on must set the Wi-Fi Display info again and restart listening.
		await(() -> p2p.wfdInfoSets == 2 && p2p.listens == 2);

		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_ENABLED));
		await(() -> p2p.wfdInfoSets == 3);
	}

	private void p2pConnectionChanged(NetworkInfo.State state) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI_P2P, 0, true, state);
		app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void p2pConnectionStopsAndRestartsDiscovery() throws Exception {
		startService();
		p2pConnectionChanged(NetworkInfo.State.CONNECTED);
		Thread.sleep(1000); // longer than the peer thread's wait before it would listen
		shadowOf(Looper.getMainLooper()).idle();
		// While a P2P connection is up, the service must not start listening.
		assertEquals(0, p2p.listens);

		p2pConnectionChanged(NetworkInfo.State.DISCONNECTED);
		// Disconnecting stops Miracast, and listening then resumes.
		assertTrue(ShadowMCastNative.calls().contains("StopMiracast"));
		await(() -> p2p.listens == 1);
	}
}
