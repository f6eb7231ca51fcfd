/*
 * Variant of the arrow balloon that fills its triangle with the bottom-bar background colours and
 * makes the whole view 70% opaque, reusing ArrowBallon's drawing unchanged.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public class ArrowAreaBallon extends ArrowBallon {

    public ArrowAreaBallon(Context context) {
        super(context);
        init();
    }
    /**
     * No init call here: ArrowBallon's constructor calls init, which dispatches to the override
     * below.
     */
    public ArrowAreaBallon(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
    }

    public ArrowAreaBallon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected final void init() {
        if (!isInEditMode()) {
            colorBorder = AndroidUtils.getColorCompat(getContext(), R.color.TGBottomBarBkgColor);
            colorArrow = AndroidUtils.getColorCompat(getContext(), R.color.TGBottomBarBkgColor_pressed);
        } else {
            colorBorder = Color.RED;
            colorArrow = Color.BLUE;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(AndroidUtils.toPixels(6, getResources().getDisplayMetrics()));

        if (!isInEditMode()) {
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
        }

        // View alpha scales the whole rendered triangle, border and fill alike, to 0.7 opacity.
        this.setAlpha(.7f);
    }
}
