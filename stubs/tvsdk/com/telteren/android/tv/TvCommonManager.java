// Stand-in for the TV vendor SDK's common manager, which switches the TV's input source on the device.
// It only keeps the input source that it was last set to.
package com.telteren.android.tv;

import com.telteren.android.tvapi.common.vo.TvOsType;

public class TvCommonManager {
	private static final TvCommonManager sInstance = new TvCommonManager();
	private TvOsType.EnumInputSource mInputSource;

	public static TvCommonManager getInstance() {
		return sInstance;
	}

	public void setInputSource(TvOsType.EnumInputSource source) {
		mInputSource = source;
	}

	public TvOsType.EnumInputSource getCurrentInputSource() {
		return mInputSource;
	}
}
