/*
 * Draws the header of the first visible child's section pinned over the top of a RecyclerView and
 * slides it upward as the next section's header comes near, with a fixed vertical offset added to
 * that header's top. onDrawOver finds the section of the first visible child. When that child is a
 * regular item it gets a header view from the drawer. It then scans later children for the first
 * header of another section, which decides whether that header is drawn instead, the canvas is
 * shifted up, or the pinned header is drawn as it is. Section lookups use the provider given to
 * the constructor. The parent's adapter is only checked for its type, item count and hasHeaders.
 */
package com.velbevik.view.adapter.decorator;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.velbevik.tools.Diagnostics;
import com.velbevik.view.adapter.decorator.drawer.FloatingHeaderDrawer;
import com.velbevik.view.adapter.decorator.drawer.HeaderDrawer;

public final class FloatingHeaderDecoration extends RecyclerView.ItemDecoration{

    private final ItemDecorationProvider adapter;
    private final HeaderDrawer headerDrawer;
    private final float offset;
    /**
     * kind is the only value equals compares.
     */
    private final int kind;

    public FloatingHeaderDecoration(ItemDecorationProvider adapter, float offset, int kind) {
        this.adapter = adapter;
        this.headerDrawer = new FloatingHeaderDrawer(adapter);
        this.offset = offset;
        this.kind = kind;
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

          // counter is always 1 here, because the method has already returned when there are no
          // headers, so the loop visits children 1 through childCount - 2.
          int counter = hasHeaders ? 1 : 0;

          // the first visible child, or the header of its section
          View header = parent.getChildAt(0);
          int pos = parent.getChildAdapterPosition(header);
          int sectionKey;

          // When the top child is a regular item, its section's header is not on screen, so the
          // drawer builds one for that section key and position.
          if (!this.adapter.isHeader(pos)) {
            sectionKey = (int) this.adapter.getSectionKeyAt(pos);
            header = headerDrawer.getHeaderView(parent, sectionKey, pos);
          } else {
            sectionKey = (int) this.adapter.getSectionKey(pos);
          }
          for (int c = counter; c < parent.getChildCount() - counter; c += counter) {
            if (null == this.adapter) {
              break;
            }
            Integer.valueOf(c);
            View child = parent.getChildAt(c);
            Integer.valueOf(c);
            int adapterPos = parent.getChildAdapterPosition(child);
            if (this.adapter.isHeader(adapterPos)) {
              int sectionIndex = this.adapter.getSectionIndex(adapterPos);
              long nextKey = this.adapter.getSectionKey(sectionIndex);
              if (sectionKey != nextKey) {
                // The offset moves the point where the incoming header counts as reaching the top;
                // a top of 20 with offset -30 gives -10, so that header is drawn instead.
                float childTop = child.getTop() + offset;
                if (childTop <= 0) {
                  // the next header has reached the top; draw it instead
                  child.draw(canvas);
                  return;
                } else {
                  float headerHeight = header.getHeight();
                  // push the current header up
                  if (childTop <= headerHeight) {
                    // Example: header height 48 and childTop 30 translate by -18, so the pinned
                    // header's bottom meets the incoming header's top.
                    canvas.translate(0, childTop - headerHeight);
                  }
                  // Only the first header of another section matters, because later headers sit
                  // further down.
                  break;
                }
              }
            }
          }
          // drawing the header
          header.draw(canvas);
        }
      }

      @Override public boolean equals(Object other) {
        // The provider and offset are not compared, so any two instances with the same kind are
        // equal.
        return (other instanceof FloatingHeaderDecoration)
            && (this.kind == ((FloatingHeaderDecoration)other).kind);
      }
    }
