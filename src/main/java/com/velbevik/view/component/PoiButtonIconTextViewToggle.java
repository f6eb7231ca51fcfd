/*
 * A toggle button with fixed backgrounds and text colors for its on and off states. When it is
 * disabled, it swaps those backgrounds for a flat "pressed" color. setChecked() and setEnabled()
 * both reapply the background, so the disabled look wins whichever one is called last. The top
 * instruction text is upper-cased before it is handed to the base class.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

import java.util.Locale;

public class PoiButtonIconTextViewToggle extends IconTextViewToggle {
    public PoiButtonIconTextViewToggle(Context context) {
        super(context);
    }

    public PoiButtonIconTextViewToggle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void initViews(Context context) {
        super.initViews(context);

        if (!isInEditMode()) {
            // Edit mode skips resource lookups, so in the layout preview the base class defaults
            // stay in place.
            setBkgOn(R.drawable._dialog_button_validation_bkg);
            setBkgOff(R.drawable._dialog_button_cancel_bkg_no_border);

            setInstructionTextColorOn(AndroidUtils.getColorCompat(getContext(), R.color.white));
            setInstructionTextColorOff(AndroidUtils.getColorCompat(getContext(), R.color.darkGreyColor));
        }
     }

    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);

        boolean isEnabled = isEnabled();
        // A checked-state change would otherwise restore the on/off background, so the disabled
        // look is applied again here.
        if (!isEnabled) {
            // Clearing the drawable resource first lets the solid color replace it.
            setBackgroundResource(0);
            setBackgroundColor(AndroidUtils.getColorCompat(getContext(), R.color.MainBackGroundcolor_pressed));
        }
    }

    @Override
    protected int getLayout() {
        return R.layout.icon_text_view_toggle;
    }

    @Override
    public final void setTexts(String topInstructions, String description, String bottomInstruction) {
        // This uses the default locale, so the case mapping follows the device language; a null
        // topInstructions throws a NullPointerException.
        super.setTexts(topInstructions.toUpperCase(Locale.getDefault()), description, bottomInstruction);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        if (enabled) {
            // -1 means that state's background has not been set, and in that case the current
            // background is left as it is.
            if (bkgOnResId != -1 && bkgOffResId != -1)
                setBackgroundResource(checked ? bkgOnResId : bkgOffResId);
        } else {
            setBackgroundResource(0);
            setBackgroundColor(AndroidUtils.getColorCompat(getContext(), R.color.MainBackGroundcolor_pressed));
        }
    }
}
