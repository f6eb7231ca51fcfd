/*
 * A LinearLayout with the same disabled-touch hook as OnClickWhenDisableButton, reusing that
 * class's listener interface. It also spreads enabled state to its direct children. On ACTION_DOWN
 * while disabled, a listener returning true consumes the event. Otherwise touches are handled only
 * when the layout is enabled.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public class OnClickWhenDisableLinearLayout extends LinearLayout {

    private OnClickWhenDisableButton.OnDisabledClickListener disabledClickListener;

    public OnClickWhenDisableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickWhenEnabledListener(OnClickWhenDisableButton.OnDisabledClickListener lsn) {
        disabledClickListener = lsn;
    }

    /**
     * The state is set on each direct child, but not on deeper descendants; if a child throws, the
     * loop stops and the remaining children keep their old state.
     */
    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        int count = getChildCount();

        for (int i = 0; i < count; ++i) {
            try {
                View cv = getChildAt(i);
                cv.setEnabled(enabled);
            } catch (Exception e) {
                break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean enabled = isEnabled();
            if (!enabled && disabledClickListener != null) {
                setEnabled(enabled);
                enabled = disabledClickListener.onDisabledClick();
                if (enabled) {
                    return enabled;
                }
            }
        }

        // This is read again after the listener runs, since the listener may have changed the
        // enabled state.
        boolean enabled = isEnabled();
        return enabled && super.onTouchEvent(event);
    }
}
