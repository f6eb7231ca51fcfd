/*
 * Text view that shows a single font glyph and rotates it about its centre by the negated north
 * angle; until setNorthOrientation has been called it paints nothing visible.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.tools.FontCache;

public class CompassView extends AppCompatTextView {

    /**
     * -500 marks that no orientation is known yet; onDraw compares against it, so an input of
     * exactly 500 would also read as unknown.
     */
    private double northAngle = -500;

    public CompassView(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    public CompassView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CompassView(Context context) {
        super(context);
        init();
    }

    private void init() {
        setWillNotDraw(false);

        setText("Î");

        // In layout preview the custom font is skipped and the default typeface shows.
        if (isInEditMode()) {
            return;
        }

        setTypeface(FontCache.getMtripFont(getContext().getApplicationContext()));
    }

    public void setNorthOrientation(float northAngle) {
        // Stored negated so the glyph turns against the given angle: 30 rotates the canvas by -30
        // degrees.
        this.northAngle = -northAngle;
        setText("Î");
        setVisibility(View.VISIBLE);
    }


    @Override
    public void onDraw (Canvas canvas) {
        if (northAngle == -500) {
            // no orientation known yet: draw nothing but a transparent fill
            canvas.drawARGB(0, 255, 255, 255);
        } else {
            canvas.save();
            final int px = getMeasuredWidth() / 2;
            final int py = getMeasuredHeight() / 2;
            canvas.rotate((float) northAngle, px, py);
            super.onDraw(canvas);
            canvas.restore();
        }
    }
}
