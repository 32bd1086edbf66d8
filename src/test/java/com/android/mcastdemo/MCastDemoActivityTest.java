package com.android.mcastdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.telteren.android.tv.TvCommonManager;
import com.telteren.android.tvapi.common.vo.TvOsType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MCastDemoActivityTest {
	private static Intent stateChanged(String extraArg) {
		return new Intent("com.telteren.android.mcast.MCAST_STATE_CHANGED").putExtra("extraArg", extraArg);
	}

	@Test
	public void connectSwitchesTheInputSourceAndShowsTheMessage() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(stateChanged("miracast_connect"));
		MCastDemoActivity activity = Robolectric.buildActivity(MCastDemoActivity.class).setup().get();

		assertNotNull(activity.findViewById(R.id.linearLayout));
		TextView message = activity.findViewById(R.id.textViewMessage);
		assertEquals(View.VISIBLE, message.getVisibility());
		assertEquals(activity.getString(R.string.miracast_connect), message.getText().toString());
		assertEquals(TvOsType.EnumInputSource.E_INPUT_SOURCE_STORAGE,
				TvCommonManager.getInstance().getCurrentInputSource());
	}
}
