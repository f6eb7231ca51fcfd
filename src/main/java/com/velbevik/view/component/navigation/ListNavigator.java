package com.velbevik.view.component.navigation;

import android.view.View;

import java.util.ArrayList;

/**
 * This class will navigate and provide a data across given list.
 * 
 * 
 * @param <T>
 *            value handled in this list: {@link String}, {@code int} ...
 */
public abstract class ListNavigator<T> extends NavigatorBase<T> {

    /**
     * When set single to true then will allow only 1 element, this allows most of
     * null check operation.
     */
    private boolean singleItem = false;

    /**
     * List of navigated values
     */
    protected ArrayList<T> items;

    /**
     * Class constructor without items.
     */
    public ListNavigator(View previousView, View nextView) {
        bindViews(previousView, nextView);
    }

    /**
     * Class constructor. this is when we have only one single object, all null
     * and checking will be avoided.
     * 
     * @param previousView
     * @param nextView
     * @param single
     */
    public ListNavigator(View previousView, View nextView, byte single) {
        // The byte value is ignored; any call to this constructor selects single mode. The flag is
        // set before setItems, so that call only disables both buttons and stores nothing.
        singleItem = true;
        bindViews(previousView, nextView);
        setItems(null, 0);
    }

    /**
     * Class constructor.
     */
    public ListNavigator(ArrayList<T> list, View previousView, View nextView, int position) {
        bindViews(previousView, nextView);
        setItems(list, position);
    }

    /**
     * Sets the items and the current position. Positions outside the list
     * fall back to 0, null or empty lists are ignored.
     * 
     * @param items
     *            values to navigate
     * @param position
     *            value of current position inside the list
     */
    public void setItems(ArrayList<T> items, int position) {
        // In single mode, items, position and current are never set here.
        if (singleItem) {
            setNextEnabled(nextView, false);
            setPreviousEnabled(previousView, false);
            return;
        }

        // A null or empty list leaves the previous items, position and value untouched.
        if (items == null || items.isEmpty()) {
            return;
        }

        // save new items
        this.items = items;
        // The list is kept by reference, so clearItems and release empty the caller's list.
        final int count = this.items.size();
        // sets the initial position
        this.position = (position >= 0 && position < count) ? position
                : 0;

        // The position was forced into range just above, falling back to 0.
        current = items.get(this.position);

        // set next/prev enabling/disabling actions
        final int nextPos = this.position + 1;
        final int prevPos = this.position - 1;

        // Example: 3 items at position 0 enable next and disable previous.
        setNextEnabled(nextView, nextPos >= 0 && nextPos < count);
        setPreviousEnabled(previousView, prevPos >= 0 && prevPos < count);
    }

    public final ArrayList<T> getItems() {
        return items;
    }

    /**
     * it's responsibility of the caller to release stored values
     */
    public final void release() {
        // Empties the list the caller passed in, then drops the reference to it.
        clearItems();
        items = null;
    }

    /**
     * Clear the items from the Navigator, this instance still usable
     */
    public final void clearItems() {
        if (items != null) {
            items.clear();
        }
        current = null;
    }

    public final int getPosition() {
        return position;
    }

    @Override
    public final void moveNext() {
        // Single mode only fires a move callback and keeps both buttons off. Position and current
        // stay unchanged.
        if (singleItem) {
            onMovedPrevious();
            setNextEnabled(nextView, false);
            setPreviousEnabled(previousView, false);
            return;
        }

        if (items == null) {
            return;
        }
        final int pos = position + 1;
        final int count = items.size();
        if (pos >= 0 && pos < count) {
            // update current item
            current = items.get(pos);
            // The position changes before onMovedNext, so the callback sees the new item.
            position = pos;

            onMovedNext();

            // set next/prev enabling/disabling actions
            final int nextPos = position + 1;
            if (nextPos >= 0 && nextPos < count) {
                setNextEnabled(nextView, true);
            } else {
                // singleItem is always false here, so next turns off on the last item.
                setNextEnabled(nextView, singleItem);
            }

            setPreviousEnabled(previousView, true);
        }
    }

    @Override
    public final void movePrevious() {
        if (singleItem) {
            onMovedNext();
            setNextEnabled(nextView, false);
            setPreviousEnabled(previousView, false);
            return;
        }

        if (items == null) {
            return;
        }
        final int pre = position - 1;
        final int count = items.size();
        if (pre >= 0 && pre < count) {
            current = items.get(pre);
            position = pre;

            onMovedPrevious();

            // set next/prev enabling/disabling actions
            final int prevPos = position - 1;
            if (prevPos >= 0 && prevPos < count) {
                setPreviousEnabled(previousView, true);
            } else {
                // singleItem is always false here too, so previous turns off on the first item.
                setPreviousEnabled(previousView, singleItem);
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
        if (items != null && items.size() > 0) {
            // Reapplies the same list, so an out-of-range position resets to 0.
            setItems(items, position);
        }
    }
}
