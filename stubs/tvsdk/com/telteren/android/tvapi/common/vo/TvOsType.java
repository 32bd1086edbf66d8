// Stand-in for the TV vendor SDK's types: only the input source that the app selects.
package com.telteren.android.tvapi.common.vo;

public class TvOsType {
	public enum EnumInputSource {
		E_INPUT_SOURCE_STORAGE
	}
}
