// Stand-in for the SlidingTabLayout sample view: a scrolling row of tabs, one per page of a ViewPager, titled by
// the adapter; a tab click shows its page and the selected tab follows the pager.
package android.common.view;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SlidingTabLayout extends HorizontalScrollView {
	private final LinearLayout strip;
	private boolean distributeEvenly;
	private ViewPager viewPager;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) { select(position); }
	};

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		strip = new LinearLayout(context);
		addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setDistributeEvenly(boolean distributeEvenly) { this.distributeEvenly = distributeEvenly; }

	public void setViewPager(ViewPager pager) {
		strip.removeAllViews();
		if (viewPager != null) viewPager.removeOnPageChangeListener(pageListener);
		viewPager = pager;
		if (pager == null) return;
		pager.addOnPageChangeListener(pageListener);
		final PagerAdapter adapter = pager.getAdapter();
		final int padding = (int) (16 * getResources().getDisplayMetrics().density);
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			final TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, padding, padding, padding);
			final int page = i;
			tab.setOnClickListener(v -> viewPager.setCurrentItem(page));
			strip.addView(tab, distributeEvenly ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1) : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
		}
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		// The selected tab is shown only by its selected state and a scroll to its left edge.
		// Unlike the sample's tab strip, which paints an underline beneath the selected tab, no
		// indicator is drawn here.
		for (int i = 0; i < strip.getChildCount(); i++) strip.getChildAt(i).setSelected(i == position);
		if (position < strip.getChildCount()) smoothScrollTo(strip.getChildAt(position).getLeft(), 0);
	}
}
