/*
 * Turns a leftward swipe on an expense row into a removal and paints a destructive-colour
 * background with a clear icon behind the moving row. It reads deferRemoval on the fragment's
 * current adapter to choose between a delayed removal with undo and an immediate one. Rows already
 * marked cannot be swiped again.
 */
package com.velbevik.view.fragment.expense;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

final class ExpenseSwipeCallback extends ItemTouchHelper.SimpleCallback {

    final ExpenseListFragment fragment;
    Drawable background;
    Drawable deleteIcon;
    boolean initialized;
    int iconMargin;

    ExpenseSwipeCallback(ExpenseListFragment fragment) {
        // No drag directions; LEFT is the only swipe direction.
        super(0, ItemTouchHelper.LEFT);
        this.fragment = fragment;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        int swipedPosition = viewHolder.getAdapterPosition();
        final ExpenseListFragment.ExpenseAdapter adapter = (ExpenseListFragment.ExpenseAdapter) fragment.recyclerView.getAdapter();
        // With deferRemoval set, the row enters the 2000 ms undo window. Otherwise it is only
        // taken out of the list, and no DeleteExpenseTask runs.
        boolean undoOn = adapter.deferRemoval;
        if (undoOn) {
            adapter.scheduleRemoval(swipedPosition);
        } else {
            adapter.removeItem(swipedPosition);
        }
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int position = viewHolder.getAdapterPosition();
        final ExpenseListFragment.ExpenseAdapter adapter = (ExpenseListFragment.ExpenseAdapter) recyclerView.getAdapter();
        // A marked row is showing its undo button. Returning 0 blocks a second swipe that would
        // schedule it twice.
        if (adapter.deferRemoval && adapter.isMarked(position)) {
            return 0;
        }
        return super.getSwipeDirs(recyclerView, viewHolder);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View itemView = viewHolder.itemView;

        // skip view holders that are no longer in the adapter
        if (viewHolder.getAdapterPosition() == -1) {
            return;
        }

        // Drawables and margin are created on the first draw, since they need the fragment's
        // context and resources; later draws reuse them.
        if (!initialized) {
            background = new ColorDrawable(AndroidUtils.getColorCompat(fragment.getContext(), R.color.buttonDestructiveColor));
            deleteIcon = ContextCompat.getDrawable(fragment.getContext(), R.drawable.ic_clear_24dp);
            if (deleteIcon != null) deleteIcon.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
            iconMargin = (int) fragment.getResources().getDimension(R.dimen.ic_clear_margin);
            initialized = true;
        }

        // draw destructive background
        background.setBounds(itemView.getRight() + (int) dX, itemView.getTop(), itemView.getRight(), itemView.getBottom());
        // The background runs from the right edge plus dX to the right edge. dX is negative on a
        // left swipe: with right at 1080 and dX -200 it covers x 880 to 1080, and it grows as the
        // finger moves.
        background.draw(c);

        // draw clear icon

        int itemHeight = itemView.getBottom() - itemView.getTop();
        int intrinsicWidth = deleteIcon.getIntrinsicWidth();
        int intrinsicHeight = deleteIcon.getIntrinsicWidth();

        // The icon sits iconMargin in from the right edge and is centred vertically: a 120 px row
        // with a 48 px icon puts the icon's top 36 px below the row top.
        int xMarkLeft = itemView.getRight() - iconMargin - intrinsicWidth;
        int xMarkRight = itemView.getRight() - iconMargin;
        int xMarkTop = itemView.getTop() + (itemHeight - intrinsicHeight) / 2;
        int xMarkBottom = xMarkTop + intrinsicHeight;
        deleteIcon.setBounds(xMarkLeft, xMarkTop, xMarkRight, xMarkBottom);

        deleteIcon.draw(c);

        // The base class then moves the row by dX over the background painted underneath.
        super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
    }
}
