/*
 * WaitingGPSFragment variant that only supplies the medium white text layout.
 */
package com.velbevik.view.fragment;

import com.aruba.guide.R;

public class WaitingGpsWhiteTextFragment extends WaitingGPSFragment {

	@Override
	protected final int getLayoutResId() {
		return R.layout.gps_waiting_navigation_text_medium_white;
	}

}
