/*
 * Full-screen transparent activity that shows the status of a mirroring session, forwards touch
 * and hover positions to the shared MCastStateTracker and finishes when the session ends. State
 * changes arrive as sticky MCAST_STATE_CHANGED broadcasts through mMCastReceiver, which hands them
 * to handleMCastStateChanged. A connect event shows a message and arms a 40 second
 * mConnectionTimeout. A play event cancels the timeout and posts to MyHandler, which hides the
 * message. Every exit path (stop event, timeout, back or escape key, onStop) goes through
 * notifyExitApp, which acts only once. All tracker calls go through getInstance, so a tracker must
 * already have been constructed.
 */
package com.android.mcastdemo;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telteren.android.mcast.MCastStateTracker;
import com.telteren.android.tv.TvCommonManager;
import com.telteren.android.tvapi.common.vo.TvOsType;

public class MCastDemoActivity extends Activity {
	private ImageView mcastImageView = null;
	private LinearLayout linearLayout = null;
	private TextView pinCodeTextView = null;
	private TextView deviceNameTextView = null;
	private TextView adapterIdTextView = null;
	private TextView messageTextView = null;
	private MyHandler mHandler = null;
	/**
	 * Last hover position sent to the tracker; a move is forwarded only when X or Y differs from
	 * these.
	 */
	private int mLastgetX = 0;
	private int mLastgetY = 0;
	private static final String TAG = "MCastDemo";
	/**
	 * Set by the first notifyExitApp call, so later exit paths do not unregister the receiver or
	 * finish a second time.
	 */
	private boolean bExitApp;
	/**
	 * When true, MyHandler starts the native task before hiding the message; onCreate sets it to
	 * false.
	 */
	private boolean bUseTsplayer;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d(TAG, "onCreate");
		
		// Window features and flags are set before setContentView, because Android rejects
		// requestWindowFeature once content has been added.
		fullScreen();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mcast);
		// Alpha 0 makes the window background fully transparent.
		ColorDrawable colorDrawable = new ColorDrawable(Color.argb(0, 0, 0, 0));
		getWindow().setBackgroundDrawable(colorDrawable);

		linearLayout = findViewById(R.id.linearLayout);
		messageTextView = findViewById(R.id.textViewMessage);
		// Hidden until a miracast_connect event makes it visible.
		messageTextView.setVisibility(View.INVISIBLE);

		// Bound to the main looper, so the timeout runnable and the message-hiding code run on the
		// UI thread that owns the views.
		mHandler = new MyHandler(Looper.getMainLooper());

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.telteren.android.mcast.MCAST_STATE_CHANGED");
		// Registered here and unregistered only in notifyExitApp.
		registerReceiver(mMCastReceiver, filter);

		linearLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				Log.d(TAG, "onTouch rawX: " + event.getRawX() + "rawY: "
						+ event.getRawY());
				// Raw screen coordinates are truncated to int before they are sent to the native
				// side.
				int eventX=(int)event.getRawX();
				int eventY=(int)event.getRawY();
				// DOWN sends touchdown true and UP sends false; other actions such as MOVE are not
				// forwarded but are still consumed by returning true.
				if(event.getAction() == MotionEvent.ACTION_UP)                     
				{
				      MCastStateTracker.getInstance().MouseClick(eventX,eventY,false);            
				} 
				else if(event.getAction() == MotionEvent.ACTION_DOWN) 
				{
				     MCastStateTracker.getInstance().MouseClick(eventX,eventY,true);                   
				} 

				return true;
			}
		});
		linearLayout.setOnHoverListener(new View.OnHoverListener(){
			@Override
			public boolean onHover(View v,MotionEvent event){
				int currentX=(int)event.getRawX();
				int currentY=(int)event.getRawY();
				boolean getmovexy=false;
				// Only HOVER_MOVE is handled, and only changed axes update the stored position;
				// for example, moving from (100,200) to (100,205) updates only mLastgetY and sends
				// (100,205).
				if((event.getAction())==MotionEvent.ACTION_HOVER_MOVE){
					if( mLastgetX!=currentX){
						getmovexy=true;
						mLastgetX=currentX;
					}
					if( mLastgetY!=currentY){
						getmovexy=true;
						mLastgetY=currentY;
					}
					if(getmovexy){
						MCastStateTracker.getInstance().MouseMove(currentX,currentY);
					}
				}
				return true;
			}
		});
		bExitApp = false;
		bUseTsplayer = false;
	}

	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");
	}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
	}

	@Override
	public void onStop() {
		super.onStop();
		Log.d(TAG, "onStop");
		// Leaving the foreground ends the native session and closes the activity.
		MCastStateTracker.getInstance().stopMiracast();
		notifyExitApp();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d(TAG, "onDestroy");
	}

	public void fullScreen() {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.d(TAG, "keyCOde: " + keyCode);
		boolean hasHandle = false;
		// Back and escape end the session; any other key returns false, so default key handling
		// still applies.
		if (KeyEvent.KEYCODE_BACK == keyCode || KeyEvent.KEYCODE_ESCAPE == keyCode) {
			MCastStateTracker.getInstance().stopMiracast();
			notifyExitApp();
			hasHandle = true;
		}
		return hasHandle;
	}

	private void notifyExitApp() {
		Log.d(TAG, "notifyExitApp bExitApp: " + bExitApp);
		if (!bExitApp) {
			bExitApp = true;
			// Cancels a pending connection timeout so it cannot fire after the activity has
			// finished.
			mHandler.removeCallbacks(mConnectionTimeout);
			// Unregistering twice would throw IllegalArgumentException, which is why this sits
			// behind the bExitApp guard.
			unregisterReceiver(mMCastReceiver);
			finish();
		}
	}

	/**
	 * Maps the extraArg string to UI actions; strings other than the four checked here are
	 * ignored.
	 */
	private void handleMCastStateChanged(String extraArg) {
		if (extraArg.equals("miracast_stop")
					|| extraArg.equals("mairplay_stopphoto")) {
			Log.d(TAG, "miracast or mairplay stop");
			notifyExitApp();
		} else if (extraArg.equals("miracast_connect")) {
			Log.d(TAG, "miracast connect");
			TvCommonManager mChangeSource = TvCommonManager.getInstance();
			if (mChangeSource != null) {
				mChangeSource
						.setInputSource(TvOsType.EnumInputSource.E_INPUT_SOURCE_STORAGE);
			} else {
				Log.d(TAG, "get tv manager fail");
			}
			messageTextView.setText(R.string.miracast_connect);
			messageTextView.setVisibility(View.VISIBLE);
			// If no miracast_play arrives within 40000 ms (40 s), mConnectionTimeout stops the
			// session and exits.
			mHandler.postDelayed(mConnectionTimeout, 40000);

		} else if (extraArg.equals("miracast_play")) {
			Log.d(TAG, "miracast play");
			mHandler.removeCallbacks(mConnectionTimeout);
			messageTextView.setText(R.string.miracast_play);
			// The message code is irrelevant because handleMessage does not read msg.what.
			mHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Runs only if the connect-to-play wait expires; removed on play and on exit.
	 */
	private final Runnable mConnectionTimeout = new Runnable() {
		@Override
		public void run() {
			Log.d(TAG, "miracast connection timeout");
			MCastStateTracker.getInstance().stopMiracast();
			notifyExitApp();
		}
	};

	/**
	 * Runs on the main looper and, when bUseTsplayer is true, starts the native task before hiding
	 * the status message.
	 */
	private class MyHandler extends Handler {
		public MyHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			if (bUseTsplayer) {
				MCastStateTracker.getInstance().startTspTask();
			}
			messageTextView.setVisibility(View.INVISIBLE);
		}
	}

	private BroadcastReceiver mMCastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.d(TAG, "action, " + intent.getAction());

			// Only the state-changed action is handled; its extraArg decides the outcome.
			if ("com.telteren.android.mcast.MCAST_STATE_CHANGED".equals(action)) {
				String extraArg = intent
						.getStringExtra("extraArg");
				Log.d(TAG, "arg: " + extraArg);

				if (extraArg.equals("miracast_stop")
						|| extraArg.equals("mairplay_stopphoto")) {
					context.removeStickyBroadcast(intent);// other receiver will not receive the sticky broadcast
				}
				handleMCastStateChanged(extraArg);
			}
		}
	};
}
