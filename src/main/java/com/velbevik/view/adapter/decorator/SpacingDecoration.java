/*
 * Sets the gaps around each item of a list or grid backed by an ItemDecorationProvider. With a
 * span count of one or less, every item gets a bottom gap of a quarter of spacing. Position 0 also
 * gets the same gap on top, but only when there are no headers. With more spans, headers get no
 * gap, full-width rows get side insets of spacing when headers exist, and every other cell gets a
 * quarter of spacing on all four sides.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Rect;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public final class SpacingDecoration extends RecyclerView.ItemDecoration {
  private final ItemDecorationProvider adapter;
  private int spacing;
  /**
   * This is read once from the provider at construction, so later span changes are not picked up.
   */
  private int spanCount;

  public SpacingDecoration(int spacing, ItemDecorationProvider adapter) {
    this.adapter = adapter;
    this.spacing = spacing;
    this.spanCount = adapter.getSpanCount();
  }

  @Override
  public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
    final int pos = parent.getChildAdapterPosition(view);
    if (spanCount <= 1) {
      // The quarter uses integer division: spacing 10 gives 2, and spacing 3 gives 0.
      outRect.bottom = spacing / 4;
      outRect.left = 0;
      outRect.right = 0;
      if (pos == 0) {
        boolean hasHeaders = adapter.hasHeaders();
        if (hasHeaders)
          outRect.top = 0;
        else
          outRect.top = spacing / 4;
      }
    } else {
      boolean isHeader = adapter.isHeader(pos);
      if (isHeader) {
        // no spacing for headers
        return;
      }

      // col is a fallback taken from the position within the section; GridLayoutManager params
      // below replace it with the real span size and span index.
      int line = adapter.getPositionInSection(pos);
      int col = line % spanCount;
      int width = 1;
      RecyclerView.LayoutParams layoutParams = (RecyclerView.LayoutParams) view.getLayoutParams();
      if (layoutParams instanceof GridLayoutManager.LayoutParams) {
        GridLayoutManager.LayoutParams params = (GridLayoutManager.LayoutParams) layoutParams;
        width = params.getSpanSize();
        col = params.getSpanIndex();
      }

      boolean hasHeaders = adapter.hasHeaders();
      // Sides left unassigned keep the zero that RecyclerView sets before it asks each decoration.
      if (width > 0
        && col >= 0) {
        if (width == spanCount) {
          if (hasHeaders)
            outRect.left = outRect.right = spacing;
        } else {
          outRect.bottom = 0; // ignore spacing
          if (spanCount < 2) {
            if (line == 0) {
              outRect.top = 0;
            } else {
              outRect.left = outRect.right = spacing;
            }
          } else {
            final int sp = spacing / 4;
            outRect.bottom = sp;
            // line < spanCount marks the section's first row, but both branches set sp on all four
            // sides.
            if (line < spanCount) {
              //top
              outRect.top = sp;
              outRect.left = sp;
              outRect.right = sp;
            } else {
              //middle
              outRect.left = outRect.right = sp;
              outRect.top = sp;
            }
          }
        }
      }
    }
  }
}
