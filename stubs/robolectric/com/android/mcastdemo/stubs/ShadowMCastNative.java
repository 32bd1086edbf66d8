// Stand-in for the TV's native Miracast and AirPlay sink engine (libMCast.so and libmcast_jni.so behind
// com.telteren.android.mcast.MCastNative), as a Robolectric shadow. Decoding and rendering are not rebuilt:
// a Miracast session is a TCP connection to the source, played once the source sends data and stopped when
// it ends; an AirPlay photo is a sender on a loopback server socket (port from the system property
// mcast.mairplay.port, any free port by default), shown once it sends data and stopped when it leaves.
// The events queue for nativeWaitForEvent; the calls made on the engine are kept in order.
package com.android.mcastdemo.stubs;

import com.telteren.android.mcast.MCastNative;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MCastNative.class)
public class ShadowMCastNative {
	private static volatile BlockingQueue<String> sEvents = new LinkedBlockingQueue<>();
	private static final List<String> sCalls = Collections.synchronizedList(new ArrayList<>());
	private static volatile Socket sSession;
	private static volatile ServerSocket sMairplay;

	@Implementation
	protected static int nativeStartMiracast(String host, int port) {
		BlockingQueue<String> events = sEvents;
		Socket source = new Socket();
		sSession = source;
		new Thread(() -> {
			try {
				source.connect(new InetSocketAddress(host, port), 5000);
			} catch (IOException e) {
				// an unreachable source ends the session at once
			}
			readUntilClosed(source, events, "miracast_play");
			post(events, "miracast_stop");
		}, "MCastSession").start();
		return 0;
	}

	@Implementation
	protected static String nativeWaitForEvent() {
		try {
			return sEvents.take();
		} catch (InterruptedException e) {
			return null;
		}
	}

	@Implementation
	protected static void nativeStopMiracast() {
		sCalls.add("StopMiracast");
		close(sSession);
	}

	@Implementation
	protected static void nativeStartMairplay() {
		BlockingQueue<String> events = sEvents;
		ServerSocket server;
		try {
			server = new ServerSocket(Integer.getInteger("mcast.mairplay.port", 0), 1,
					InetAddress.getLoopbackAddress());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sMairplay = server;
		new Thread(() -> {
			try {
				while (true) {
					if (readUntilClosed(server.accept(), events, "mairplay_playphoto")) {
						post(events, "mairplay_stopphoto");
					}
				}
			} catch (IOException e) {
				// the receiver is closed
			}
		}, "MairplayReceiver").start();
	}

	@Implementation
	protected static void nativeStartTspTask() {
		sCalls.add("StartTspTask");
	}

	@Implementation
	protected static void nativeMouseClick(int x, int y, boolean touchdown) {
		sCalls.add("MouseClick " + x + " " + y + " " + touchdown);
	}

	@Implementation
	protected static void nativeMouseMove(int x, int y) {
		sCalls.add("MouseMove " + x + " " + y);
	}

	public static List<String> calls() {
		return new ArrayList<>(sCalls);
	}

	public static int mairplayPort() {
		return sMairplay.getLocalPort();
	}

	@Resetter
	public static void reset() {
		sEvents = new LinkedBlockingQueue<>();
		sCalls.clear();
		close(sSession);
		close(sMairplay);
	}

	// Reads the peer until it leaves; its first data queues the play event. Tells whether it played.
	private static boolean readUntilClosed(Socket peer, BlockingQueue<String> events, String play) {
		boolean played = false;
		try (peer) {
			InputStream in = peer.getInputStream();
			byte[] buffer = new byte[4096];
			while (in.read(buffer) >= 0) {
				if (!played) {
					played = true;
					post(events, play);
				}
			}
		} catch (IOException e) {
			// the session is closed
		}
		return played;
	}

	// Events of an earlier test's engine are dropped: its monitor thread, blocked on the old queue, never wakes.
	private static void post(BlockingQueue<String> events, String event) {
		if (events == sEvents) {
			events.add(event);
		}
	}

	private static void close(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}
}
