/*
 * Picker variant that inflates the white layout and reports a white background to its base class.
 */
package com.velbevik.view.component.calendar;

import com.aruba.guide.R;

public class TripDateFragmentWhite extends CalendarPickerFragment {

  @Override
  protected final int getLayoutResId() {
    return R.layout.trip_date_fragment_white;
  }
  

  @Override
protected final boolean isWhiteBackground() {
	return true;
}
}
