// Stand-in for ViewPager bottom-sheet utils (biz.laenger.android:vpbs, not served): when the page changes, the
// pager lays out again so the bottom sheet holding it follows the page shown.
package biz.laenger.android.vpbs;

import android.support.v4.view.ViewPager;

public final class BottomSheetUtils {
	public static void setupViewPager(final ViewPager viewPager) {
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) { viewPager.requestLayout(); }
		});
	}
}
