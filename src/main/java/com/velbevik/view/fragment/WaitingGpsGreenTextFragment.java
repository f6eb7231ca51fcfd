/*
 * WaitingGPSFragment variant with the medium green text layout. Its unselected color is a color
 * state list loaded in onCreate and cleared in onDestroy. Because BaseLocationFragment tests for
 * this class, its location receiver acts on error broadcasts for it.
 */
package com.velbevik.view.fragment;

import android.content.res.ColorStateList;
import android.os.Bundle;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public final class WaitingGpsGreenTextFragment extends WaitingGPSFragment {

	private ColorStateList tintColor;

	@Override
	public final ColorStateList getUnselectedColor() {
		// Null before onCreate and after onDestroy.
		return tintColor;
	}

	@Override
	public final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		tintColor = AndroidUtils.getColorStateListCompat(getActivity().getApplicationContext(),
				R.drawable._txt_icon_green_color);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		tintColor = null;
	}

	@Override
	protected final int getLayoutResId() {
		return R.layout.gps_waiting_navigation_text_medium_green;
	}
}
