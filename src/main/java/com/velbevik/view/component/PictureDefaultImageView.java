/*
 * A PositionImageView that always shows the exclamation glyph in its centered text, drawn in the
 * typeface from FontCache.getMtripFont.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.util.AttributeSet;

import com.velbevik.tools.FontCache;

public class PictureDefaultImageView extends PositionImageView {

    public PictureDefaultImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PictureDefaultImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PictureDefaultImageView(Context context) {
        super(context);
    }

    /**
     * This runs from the superclass constructors, so the paint is already built by super.init()
     * before its typeface is replaced here.
     */
    @Override
    protected final void init() {
        super.init();
        // onDraw picks showDegree before showExclamation, so this glyph is hidden only if
        // showDegree is also set.
        showExclamation = true;

        if (isInEditMode() == false)
            textPaint.setTypeface(FontCache.getMtripFont(getContext()));

    }
}
