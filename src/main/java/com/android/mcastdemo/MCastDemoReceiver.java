/*
 * Starts MCastDemoService when the boot-completed broadcast arrives, so the tracker and its
 * receivers run without user action.
 */
package com.android.mcastdemo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class MCastDemoReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Log.d("MCastDemoReceiver", "action: " + action);

		// Any other action that reaches this receiver is only logged.
		if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			startDemoService(context);
		}
	}

	private void startDemoService(Context context) {
		Intent intent = new Intent(context, MCastDemoService.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startService(intent);
	}
}
