/*
 * Pins the header of the first visible child's section over the top of a RecyclerView and pushes
 * it up as the next section's header scrolls in. The section index and key come from the first
 * child's adapter position. When that child is a regular item, the section drawer builds the
 * header view. The first later header with a different key decides whether it is drawn in place of
 * the pinned one, the canvas is shifted up, or the pinned header is drawn unchanged. Unlike a
 * floating variant, no vertical offset is added to child tops.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velbevik.tools.Diagnostics;
import com.velbevik.view.adapter.decorator.drawer.HeaderDrawer;
import com.velbevik.view.adapter.decorator.drawer.SectionHeaderDrawer;

public final class StickyHeaderDecoration extends RecyclerView.ItemDecoration {
  private final ItemDecorationProvider adapter;
  private final HeaderDrawer headerDrawer;

  public StickyHeaderDecoration(ItemDecorationProvider adapter) {
    this.adapter = adapter;
    this.headerDrawer = new SectionHeaderDrawer(adapter);
  }

  @Override
  public void onDrawOver(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
    super.onDrawOver(canvas, parent, state);
    getClass().getName();
    new Diagnostics();
    RecyclerView.Adapter adapter1 = parent.getAdapter();
    if (adapter1 != null
      && adapter1.getItemCount() > 0 ) {
      if (!(adapter1 instanceof ItemDecorationProvider)) return;
      ItemDecorationProvider adapter = (ItemDecorationProvider)adapter1;
      boolean hasHeaders = adapter.hasHeaders();
      if (!hasHeaders) return;

      // This is always 1 after the early return, so the loop checks children 1 through childCount
      // - 2.
      int counter = hasHeaders ? 1 : 0;

      // the first visible child, or the header of its section
      View header = parent.getChildAt(0);
      int pos = parent.getChildAdapterPosition(header);

      int section = this.adapter.getSectionIndex(pos);
      // The key is narrowed to int and widened back when it is compared with the long nextKey
      // below.
      int sectionKey = (int) this.adapter.getSectionKey(section);

      if (!this.adapter.isHeader(pos)) {
        header = headerDrawer.getHeaderView(parent, sectionKey, section);
      }
      for (int c = counter; c < parent.getChildCount() - counter; c += counter) {
        View child = parent.getChildAt(c);
        int adapterPos = parent.getChildAdapterPosition(child);
        if (this.adapter.isHeader(adapterPos)) {
          int nextSection = this.adapter.getSectionIndex(adapterPos);
          long nextKey = this.adapter.getSectionKey(nextSection);
          if (sectionKey != nextKey) {
            int childTop = child.getTop();
            // With no offset, the incoming header takes over exactly when its top reaches or
            // passes the list's top edge.
            if (childTop <= 0) {
              // the next header has reached the top; draw it instead
              child.draw(canvas);
              return;
            } else {
              int headerHeight = header.getHeight();
              // push the current header up
              if (childTop <= headerHeight) {
                // For example, header height 40 and childTop 25 shift the canvas by -15.
                canvas.translate(0, childTop - headerHeight);
              }
              break;
            }
          }
        }
      }
      // drawing the header
      header.draw(canvas);
    }
  }
}
