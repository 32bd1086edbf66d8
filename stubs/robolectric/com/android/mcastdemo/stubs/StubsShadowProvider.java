// Hands the stand-ins in stubs/ to Robolectric's reset after each test; the shadows themselves are
// listed in robolectric.properties.
package com.android.mcastdemo.stubs;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.robolectric.internal.ClassTracker;
import org.robolectric.internal.ShadowProvider;

public class StubsShadowProvider implements ShadowProvider {
	@Override
	public void reset(ClassTracker classTracker) {
		ShadowMCastNative.reset();
	}

	@Override
	public String[] getProvidedPackageNames() {
		return new String[0];
	}

	@Override
	public Collection<Map.Entry<String, String>> getShadows() {
		return List.of();
	}
}
