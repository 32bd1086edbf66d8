package com.android.mcastdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.android.mcastdemo.stubs.ShadowMCastNative;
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

@RunWith(RobolectricTestRunner.class)
public class MCastDemoServiceTest {
	private static final String MCAST_STATE_CHANGED = "com.telteren.android.mcast.MCAST_STATE_CHANGED";
	private final Application app = RuntimeEnvironment.getApplication();

	static void await(BooleanSupplier condition) throws InterruptedException {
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
		Intent sticky = app.registerReceiver(null, new IntentFilter(MCAST_STATE_CHANGED));
		return sticky == null ? null : sticky.getStringExtra("extraArg");
	}

	private boolean demoStarted() {
		Intent started = shadowOf(app).getNextStartedActivity();
		return started != null && MCastDemoActivity.class.getName().equals(started.getComponent().getClassName());
	}

	private void connectChanged(String host, int port) {
		app.sendBroadcast(new Intent("com.telteren.android.mcast.P2P_CONNECT_CHANGED")
				.putExtra("host", host).putExtra("port", port));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ServerSocket source() throws Exception {
		ServerSocket source = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		source.setSoTimeout(5000);
		return source;
	}

	@Test
	public void serviceStartsTheTrackerAndTheDemoScreen() throws Exception {
		MCastDemoService service = startService();
		assertSame(service.mMCastStateTracker, MCastStateTracker.getInstance());
		new Socket(InetAddress.getLoopbackAddress(), ShadowMCastNative.mairplayPort()).close();

		app.sendBroadcast(new Intent("com.telteren.android.mcast.START_DEMO"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(demoStarted());
	}

	@Test
	public void p2pConnectStartsOneSession() throws Exception {
		startService();
		try (ServerSocket source = source()) {
			connectChanged(null, source.getLocalPort());
			assertFalse(demoStarted());

			connectChanged("127.0.0.1", source.getLocalPort());
			assertTrue(demoStarted());
			assertEquals("miracast_connect", state());
			source.accept().close();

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
				session.getOutputStream().write(1);
				await(() -> "miracast_play".equals(state()));
			}
			await(() -> "miracast_stop".equals(state()));
		}

		shadowOf(app).clearNextStartedActivities();
		try (Socket sender = new Socket(InetAddress.getLoopbackAddress(), ShadowMCastNative.mairplayPort())) {
			sender.getOutputStream().write(1);
			await(this::demoStarted);
		}
		await(() -> "mairplay_stopphoto".equals(state()));
	}
}
