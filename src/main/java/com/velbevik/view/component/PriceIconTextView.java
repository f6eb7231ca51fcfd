/*
 * A price indicator drawn as three icon-font glyphs: the first "level" glyphs use the active color
 * and the rest use the inactive color. The view's own text is three transparent glyphs, which only
 * size the view. onDraw paints the colored glyphs itself with pricePaint. setLevel() rebuilds the
 * two glyph strings, and init() resolves the colors and paint that onDraw needs.
 */
package com.velbevik.view.component;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

import com.aruba.guide.R;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.AndroidUtils;

public class PriceIconTextView extends AppCompatTextView {

    private Paint pricePaint;
    private float level;
    private int activeColor;
    private int inactiveColor;
    private Rect textBounds = new Rect();
    private String activeText = "";
    private String inactiveText = "";
    /**
     * This selects between the white-mode and normal color resources when init() resolves the two
     * colors.
     */
    private boolean whiteMode = true;

    public PriceIconTextView(Context context) {
        super(context);
        init();
    }

    public PriceIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PriceIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @SuppressLint("SetTextI18n")
    private void init() {
        // The transparent placeholder text gives the TextView the measured size of three glyphs,
        // so the custom drawing fits.
        setText("jjj");
        Typeface typeface = FontCache.getMtripFont(getContext());
        setTypeface(typeface);
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.TRANSPARENT);
        setWillNotDraw(false);

        boolean isInEditMode = isInEditMode();

        // In edit mode pricePaint stays null, so onDraw() stops at its null check.
        if (isInEditMode) {
            setBackgroundColor(Color.RED);
            return;
        }

        pricePaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        pricePaint.setTextSize(getTextSize());
        pricePaint.setTypeface(typeface);
        activeColor = AndroidUtils.getColorCompat(getContext(), whiteMode ? R.color.pref_color_dollar_on_white_mode_draw : R.color.pref_color_dollar_on_draw);
        inactiveColor = AndroidUtils.getColorCompat(getContext(), whiteMode ? R.color.pref_color_dollar_off_white_mode_draw : R.color.pref_color_dollar_off_draw);
        pricePaint.setColor(activeColor);
        pricePaint.setTextAlign(Paint.Align.LEFT);
    }

    @Override
    public void setBackgroundColor(int backColor) {
        // Every background color request, including those made in init(), is turned into
        // transparent.
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(Color.TRANSPARENT);

        if (pricePaint == null || activeText == null)
            return;

        // This baseline centers the glyph box vertically within the canvas.
        int baseLine = (int) (canvas.getHeight() / 2 - ((pricePaint.descent() + pricePaint.ascent()) / 2));

        boolean isInEditMode = isInEditMode();

        if (isInEditMode) {
            canvas.drawText("jjj", 1f, baseLine, pricePaint);
            return;
        }

        // Levels above 3 are clamped here; below 1, nothing is drawn beyond the transparent text.
        if (level > 3f) {
            level = 3f;
        }

        if (level >= 1f) {
            textBounds.setEmpty();
            pricePaint.getTextBounds(activeText, 0, activeText.length(), textBounds);
            // The inactive glyphs start at the measured width of the active run, so the two
            // strings join into one row of three glyphs.
            float offset = pricePaint.measureText(activeText);
            pricePaint.setColor(activeColor);
            canvas.drawText(activeText, 0f, baseLine, pricePaint);
            pricePaint.setColor(inactiveColor);
            float px = offset;
            canvas.drawText(inactiveText, px, baseLine, pricePaint);
        }
    }

    public final void setLevel(float mLevel, boolean whiteMode) {
        this.whiteMode = whiteMode;
        // Setting an unchanged level skips the rebuild and the invalidate.
        if (level != mLevel) {
            level = mLevel;
            activeText = "";
            inactiveText = "";
            int maxlevel = 3;
            int i = 0;
            // A fractional level rounds up. For example, level 2 gives two active glyphs and one
            // inactive glyph, while level 2.5 gives three active glyphs and none inactive.
            for (i = 0; i < level && i < maxlevel; i++) {
                activeText += HH;
            }
            for (; i < maxlevel; i++) {
                inactiveText += HH;
            }
            setText("jjj");
            invalidate();
        }
    }

    private static final String HH = "j";
}
