/*
 * A text view that can react to a touch while it is disabled. On ACTION_DOWN, when the view is
 * disabled and a listener is set, the listener decides: returning true consumes the event.
 * Otherwise the event goes to the normal handling, but only if the view is now enabled.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velbevik.view.component.police.TextViewKelsonRegular;

public class OnClickWhenDisableButton extends TextViewKelsonRegular {

    public interface OnDisabledClickListener {
        /**
         * Returns true to consume the touch-down that reached the disabled view.
         */
        boolean onDisabledClick();
    }

    private OnDisabledClickListener disabledClickListener;

    public OnClickWhenDisableButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnClickWhenEnabledListener(OnDisabledClickListener lsn) {
        disabledClickListener = lsn;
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

        // This reads isEnabled() again because the listener may have re-enabled the view; a
        // still-disabled view reports the event as not handled.
        boolean enabled = isEnabled();
        return enabled && super.onTouchEvent(event);

    }
}
