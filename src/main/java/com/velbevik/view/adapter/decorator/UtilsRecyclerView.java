/*
 * Static helpers that set up RecyclerViews: a fast-scrolling linear list with spacing, a spacing
 * decoration chosen by a mode number, and a linear list with a separator decoration.
 * setupSpeedyList installs SpeedyLinearLayoutManager and then calls addItemSpacing.
 * setupLinearList installs a plain LinearLayoutManager, clears the background and adds a
 * separator. SpeedyLinearLayoutManager keeps one smooth scroller per instance and runs every
 * smoothScrollToPosition request through it with a very small time per pixel.
 */
package com.velbevik.view.adapter.decorator;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.PointF;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.LinearSmoothScroller;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public final class UtilsRecyclerView {

  public static void setupSpeedyList(final RecyclerView recyclerView, Context context, boolean hasHeaders, int mode) {
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new SpeedyLinearLayoutManager(context));
    addItemSpacing(recyclerView, context.getResources(), hasHeaders, mode);
  }

  /**
   * The mode sets both the gap and the top gap of the first item: modes 1 and unknown give the
   * toPixels unit with a top gap, 2 the nav margin with a top gap, 3 the nav margin without one,
   * and 4 the unit without one.
   */
  public static void addItemSpacing(final RecyclerView recyclerView, Resources resources, boolean hasHeaders, int mode) {
    // modes 2 and 3 use the navigation margin, all others a single pixel unit
    int space;
    if (1 == mode) {
      space = AndroidUtils.toPixels(1, resources.getDisplayMetrics());
    } else if (4 == mode) {
      space = AndroidUtils.toPixels(1, resources.getDisplayMetrics());
    } else if (2 == mode) {
      space = (int) resources.getDimension(R.dimen.dip_margin_left_nav);
    } else if (3 == mode) {
      space = (int) resources.getDimension(R.dimen.dip_margin_left_nav);
    } else {
      space = AndroidUtils.toPixels(1, resources.getDisplayMetrics());
    }
    final int spacing = space;
    // The decoration captures hasHeaders, mode and spacing at call time, but checks the adapter on
    // each layout pass.
    recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
      @Override public void getItemOffsets(Rect outRect,
                                           View view,
                                           final RecyclerView parent,
                                           RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // When hasHeaders is false, every item gets spacing, including any header rows.
        if (hasHeaders) {
          RecyclerView.Adapter adapter = parent.getAdapter();
          if (adapter instanceof ItemDecorationProvider) {
            ItemDecorationProvider provider = (ItemDecorationProvider) adapter;
            boolean isHeader = provider.isHeader(itemPosition);
            if (isHeader) {
              // no spacing for headers
              return;
            }
          }
        }
        outRect.bottom = spacing;
        outRect.left = 0;
        outRect.right = 0;

        // Only adapter position 0 gets a top gap, so gaps between items come from bottoms alone
        // and are not doubled.
        if (itemPosition == 0) {
          if (3 != mode && 4 != mode) {
            outRect.top = spacing;
          }
        }
      }
    });
  }
  public static void setupLinearList(final RecyclerView recyclerView, Context context) {
    recyclerView.setHasFixedSize(true);
    recyclerView.setLayoutManager(new LinearLayoutManager(context));

    Resources resources = context.getResources();
    int left = (int) resources.getDimension(R.dimen.dip_margin_left_nav);

    // Colour 0 is fully transparent in ARGB.
    recyclerView.setBackgroundColor(0);

    int iconsize = (int) resources.getDimension(R.dimen.icon_space_width_for_separtor);
    int color = AndroidUtils.getColorCompat(recyclerView.getContext(), R.color.light_light_gray);

    // The decorator receives, in order, the light grey colour, the icon-space width and the left
    // navigation margin.
    recyclerView.addItemDecoration(new HorizentalSeperatorDecorator(color, iconsize, left));
  }

  public static class SpeedyLinearLayoutManager extends LinearLayoutManager {

    /**
     * Created once per manager and reused for every smooth scroll.
     */
    final LinearSmoothScroller scroller;

    public SpeedyLinearLayoutManager(Context context) {
      super(context);

      this.scroller = createScroller(context);
    }

    public SpeedyLinearLayoutManager(Context context, AttributeSet attrs, int defStyleAttr,
                                     int defStyleRes) {
      super(context, attrs, defStyleAttr, defStyleRes);

      this.scroller = createScroller(context);
    }

    private LinearSmoothScroller createScroller(Context context) {
      return new LinearSmoothScroller(context) {
        @Override
        public PointF computeScrollVectorForPosition(int targetPosition) {
          return super.computeScrollVectorForPosition(targetPosition);
        }

        @Override
        protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
          // This value is in milliseconds per inch, so dividing by densityDpi gives milliseconds
          // per pixel; at 480 dpi that is about 2.1e-7, so each scroll step rounds up to about one
          // millisecond and the scroll ends almost at once.
          float MILLISECONDS_PER_INCH = .0001f;
          return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
        }
      };
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state,
                                       int position) {
      // Setting the target position on the shared scroller before starting it points each new
      // request at the latest position.
      scroller.setTargetPosition(position);
      startSmoothScroll(scroller);
    }
  }
}
