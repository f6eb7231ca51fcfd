/*
 * Steps a String value through the rows of a database cursor, reading one named column at the
 * current row and enabling the previous and next views only when a neighbouring row exists. The
 * constructor binds the views before setCursor runs, because setCursor and the move methods pass
 * those stored views to the enabling hooks. Clicks on the views reach moveNext and movePrevious
 * through the base class listeners, and setPosition re-runs setCursor on the held cursor.
 */
package com.velbevik.view.component.navigation;

import android.database.Cursor;
import android.view.View;

import java.util.Locale;

/**
 * Navigator that will work with cursors, not a fixed arrays or lists
 * 
 */
public abstract class CursorNavigator extends NavigatorBase<String> {

    protected Cursor c;

    /**
     * name of the column the values are read from
     */
    public String columnValue;

    /**
     * Class constructor.
     */
    public CursorNavigator(Cursor cursor, View previousView, View nextView, int position, String columnName) {
        // The name is stored upper-cased using the device locale, and loadValueAt looks the column
        // up in that form.
        columnValue = columnName.toUpperCase(Locale.getDefault());
        bindViews(previousView, nextView);
        setCursor(cursor, position);
    }

    public void setCursor(Cursor cursor, int position) {
        // An empty cursor returns before c is assigned, so any earlier cursor and position stay in
        // place; with none, c stays null and getCount returns 0.
        if (cursor.getCount() == 0) {
            // empty cursors are ignored
            return;
        }
        this.c = cursor;
        // A position outside the rows falls back to 0: with 5 rows, position 7 gives 0.
        final int cursorSize = c.getCount();
        // set initial position respecting size
        this.position = (position >= 0 && position < cursorSize) ? position
                : 0;

        loadValueAt(this.position);

        // set next/prev enabling/disabling actions
        final int nextPos = this.position + 1;
        final int prevPos = this.position - 1;

        // With 5 rows at position 4, nextPos 5 is not below 5, so next is disabled, while prevPos
        // 3 enables previous.
        setNextEnabled(nextView, nextPos >= 0 && nextPos < cursorSize);
        setPreviousEnabled(previousView, prevPos >= 0 && prevPos < cursorSize);
    }

    private void loadValueAt(int position) {
        // This moves the shared cursor itself, so any other reader of it sees the new row.
        c.moveToPosition(position);
        current = c.getString(c.getColumnIndex(columnValue));
    }

    public final int getCount() {
        return c != null ? c.getCount() : 0;
    }

    public final void close() {
        if (c != null) {
            c.close();
        }
        current = null;
    }

    public final int getPosition() {
        return position;
    }

    @Override
    public final void moveNext() {
        if (c == null) {
            return;
        }
        final int pos = position + 1;
        final int count = c.getCount();
        if (pos >= 0 && pos < count) {
            // update current item
            loadValueAt(pos);
            position = pos;

            // The hook runs after current and position are updated, so a subclass reads the new
            // row.
            onMovedNext();

            // set next/prev enabling/disabling actions
            final int nextPos = position + 1;
            if (nextPos >= 0 && nextPos < count) {
                setNextEnabled(nextView, true);
            } else {
                setNextEnabled(nextView, false);
            }
            // Previous is always enabled here, since the move came from a valid row.
            setPreviousEnabled(previousView, true);
        }
    }

    @Override
    public final void movePrevious() {
        if (c == null) {
            return;
        }

        final int pre = position - 1;
        final int count = c.getCount();
        if (pre >= 0 && pre < count) {
            loadValueAt(pre);
            position = pre;

            onMovedPrevious();

            // set next/prev enabling/disabling actions
            final int prevPos = position - 1;
            if (prevPos >= 0 && prevPos < count) {
                setPreviousEnabled(previousView, true);
            } else {
                setPreviousEnabled(previousView, false);
            }
            setNextEnabled(nextView, true);
        }
    }

    /**
     * will set navigation in selected position
     *
     * @param position
     */
    public void setPosition(int position) {
        // Going through setCursor means an out-of-range position resets to 0 and both view states
        // are recomputed.
        if (c != null && c.getCount() > 0) {
            setCursor(c, position);
        }
    }
}
