// Stand-in for Context.removeStickyBroadcast, which Robolectric leaves empty: it removes that sticky intent
// from the ones that Robolectric keeps, so that a receiver registered later doesn't get it.
package com.android.mcastdemo.stubs;

import android.content.Intent;

import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowStickyContextImpl extends ShadowContextImpl {
	@Implementation
	protected void removeStickyBroadcast(Intent intent) {
		Map<String, Intent> sticky = ReflectionHelpers.getField(
				Shadow.extract(ShadowInstrumentation.getInstrumentation()), "stickyIntents");
		sticky.values().removeIf(intent::filterEquals);
	}
}
