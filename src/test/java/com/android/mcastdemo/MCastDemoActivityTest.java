/*
 * Robolectric tests that drive MCastDemoActivity with MCast state broadcasts, touch, hover and key
 * events. They check its message view, the TV input source, the engine calls recorded by
 * ShadowMCastNative, and whether the screen finishes. A service is created before each test, and
 * state goes out as a sticky broadcast.
 */
package com.android.mcastdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.android.mcastdemo.stubs.ShadowMCastNative;
import com.telteren.android.tv.TvCommonManager;
import com.telteren.android.tvapi.common.vo.TvOsType;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MCastDemoActivityTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void startService() {
		Robolectric.buildService(MCastDemoService.class).create();
	}

	/**
	 * Sticky, so a screen set up afterwards still receives the latest state; idling the main
	 * looper runs the receivers before the caller asserts.
	 */
	private void stateChanged(String extraArg) {
		app.sendStickyBroadcast(new Intent("com.telteren.android.mcast.MCAST_STATE_CHANGED").putExtra("extraArg", extraArg));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ActivityController<MCastDemoActivity> demo() {
		// setup() takes the screen through create, start and resume, so its views exist and it
		// accepts input.
		return Robolectric.buildActivity(MCastDemoActivity.class).setup();
	}

	@Test
	public void connectSwitchesTheInputSourceAndTimesOut() {
		// The connect state is sent before the screen exists, so the screen gets it only as the
		// kept sticky intent.
		stateChanged("miracast_connect");
		MCastDemoActivity activity = demo().get();

		assertNotNull(activity.findViewById(R.id.linearLayout));
		TextView message = activity.findViewById(R.id.textViewMessage);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(activity.getString(R.string.miracast_connect), message.getText().toString());
		assertEquals(TvOsType.EnumInputSource.E_INPUT_SOURCE_STORAGE,
				TvCommonManager.getInstance().getCurrentInputSource());

		// Moves the paused main looper's clock 40 s ahead so delayed work runs; a timeout within
		// that span is expected to stop Miracast and close the screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertTrue(ShadowMCastNative.calls().contains("StopMiracast"));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void playHidesTheMessageAndCancelsTheTimeout() {
		stateChanged("miracast_connect");
		MCastDemoActivity activity = demo().get();
		// Play after connect must hide the message, and the same 40 s wait must then leave the
		// screen open.
		stateChanged("miracast_play");

		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textViewMessage).getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void stopClosesTheScreenAndIsNotKept() {
		MCastDemoActivity activity = demo().get();
		stateChanged("miracast_stop");
		assertTrue(activity.isFinishing());
		// A screen built after the stop must not finish, so the stop state is not handed to it as
		// a kept broadcast.
		assertFalse(demo().get().isFinishing());
	}

	@Test
	public void touchAndHoverGoToTheSource() {
		View layout = demo().get().findViewById(R.id.linearLayout);
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 30, 40, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 30, 40, 0));
		for (int i = 0; i < 2; i++) {
			MotionEvent hover = MotionEvent.obtain(0, 0, MotionEvent.ACTION_HOVER_MOVE, 50, 60, 0);
			hover.setSource(InputDevice.SOURCE_MOUSE);
			layout.dispatchGenericMotionEvent(hover);
		}

		// Down and up at (30, 40) become clicks with touchdown true then false; the two hovers at
		// (50, 60) yield one move, and nothing else is recorded.
		assertEquals(List.of("MouseClick 30 40 true", "MouseClick 30 40 false", "MouseMove 50 60"),
				ShadowMCastNative.calls());
	}

	@Test
	public void backAndExitKeysLeaveOnce() {
		for (int keyCode : new int[] { KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_ESCAPE }) {
			ActivityController<MCastDemoActivity> demo = demo();
			assertTrue(demo.get().onKeyDown(keyCode, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
			assertTrue(demo.get().isFinishing());
			demo.pause().stop();
		}
		// Four entries for the two keys, taken across each key press and the pause and stop of
		// that screen.
		assertEquals(List.of("StopMiracast", "StopMiracast", "StopMiracast", "StopMiracast"), ShadowMCastNative.calls());

		MCastDemoActivity other = demo().get();
		// Any other key is left unhandled and keeps the screen open.
		assertFalse(other.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(other.isFinishing());
	}
}
