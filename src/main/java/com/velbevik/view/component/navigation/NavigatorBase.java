/*
 * Holds a current value and position for navigators and turns clicks on a previous view and a next
 * view into movePrevious and moveNext calls. Subclasses implement the moves and how each view
 * looks when enabled, and update position and current as shared state. bindViews must run before
 * any move, since it stores the views, resolves two colours from resources and attaches the
 * listeners.
 */
package com.velbevik.view.component.navigation;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public abstract class NavigatorBase<T> {

    /**
     * moves to the next item
     */
    protected abstract void moveNext();

    /**
     * moves to the previous item
     */
    public abstract void movePrevious();

    /**
     * update next icon/text
     *
     * @param nextView
     * @param enabled
     */
    protected abstract void setNextEnabled(View nextView, boolean enabled);

    /**
     * called after moving next
     */
    protected abstract void onMovedNext();

    /**
     * called after moving previous
     */
    protected abstract void onMovedPrevious();

    /**
     * update prev icon/text
     *
     * @param previousView
     * @param enabled
     */
    protected abstract void setPreviousEnabled(View previousView, boolean enabled);

    /**
     * Current position
     */
    protected int position;

    /**
     * Returned by getCurrent; it stays null until a subclass assigns it.
     */
    protected T current;

    /**
     * Both colours are resolved in bindViews from the previous view's context and are left for
     * subclasses to apply.
     */
    protected int primaryTextColor;
    protected int greyTextColor;

    protected View nextView;
    protected View previousView;

    /**
     * Null views are skipped, so this can run before bindViews has stored them.
     */
    public final void setNavigationVisibility(int visibility) {
        if (nextView != null) {
            nextView.setVisibility(visibility);
        }
        if (previousView != null) {
            previousView.setVisibility(visibility);
        }
    }

    /**
     * save views used for toggling icons as buttons and set listeners
     *
     * @param previousView
     * @param nextView
     */
    protected void bindViews(View previousView, View nextView) {
        // The previous view must be non-null, because the context comes from it; the next view
        // must be non-null too for its listener below.
        primaryTextColor = resolvePrimaryColor(previousView.getContext());
        greyTextColor = resolveGreyColor(previousView.getContext());
        this.nextView = nextView;
        this.previousView = previousView;

        // Each direct child gets the same listener, so a child that consumes its own clicks still
        // triggers navigation.
        if (nextView instanceof ViewGroup) {
            final ViewGroup main = (ViewGroup) nextView;
            final int size = main.getChildCount();
            for (int i = 0; i < size; i++) {
                main.getChildAt(i).setOnClickListener(nextClickListener);
            }
        }

        if (previousView instanceof ViewGroup) {
            final ViewGroup main = (ViewGroup) previousView;
            final int size = main.getChildCount();
            for (int i = 0; i < size; i++) {
                main.getChildAt(i).setOnClickListener(previousClickListener);
            }
        }

        this.previousView.setOnClickListener(previousClickListener);
        this.nextView.setOnClickListener(nextClickListener);

    }

    /**
     * Resolve primary color
     *
     * @param context
     */
    protected int resolvePrimaryColor(Context context) {
        // Overridable, so a subclass can supply a different colour.
        return AndroidUtils.getColorCompat(context, R.color.MainTxtWhiteColor);
    }

    /**
     * Resolve grey color
     *
     * @param context
     */
    protected int resolveGreyColor(Context context) {
        return AndroidUtils.getColorCompat(context, R.color.TGLightGreyColor);
    }

    /**
     * @return the current
     */
    public final T getCurrent() {
        return current;
    }

    /**
     * As field initialisers, both listeners exist before a subclass constructor body calls
     * bindViews.
     */
    final View.OnClickListener previousClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            movePrevious();
        }
    };
    final View.OnClickListener nextClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            moveNext();
        }
    };
}
