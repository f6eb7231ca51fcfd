/*
 * An image view that first draws a large translucent glyph centered behind the image, then
 * optionally clips the image to a rounded rectangle. Subclasses choose the glyph through the
 * public show* flags and defaultText, and can adjust the typeface in their own init(). init() is
 * called from every constructor and creates the paints and pixel sizes that onDraw() depends on.
 * Any exception during drawing is reported, not thrown.
 */
package com.velbevik.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.DisplayMetrics;

import com.aruba.guide.R;
import com.velbevik.tools.FontCache;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.AndroidUtils;

public class PositionImageView extends ImageViewWithCallBack {
    private int minWidth;
    /**
     * This is the text size in pixels: 50 dp converted with the display metrics.
     */
    private int textSizePx;
    private int textColor;

    private int iconSize;
    protected Paint textPaint;
    private Paint boldPaint;
    public boolean showComma;
    public boolean showDegree;
    public boolean showExclamation;
    public boolean roundedClip;

    public PositionImageView(Context context) {
        super(context);
        init();
    }

    public PositionImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PositionImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    final RectF contentRect = new RectF();
    public void setTypeface(Typeface typeface) {
        textPaint.setTypeface(typeface);
    }

    public void setTextSize(float textSize) {
        textPaint.setTextSize(textSize);
    }

    /**
     * This is the inset from each edge to the rounded clip rectangle; init() sets it to half the
     * radius (5 with the default radius of 10).
     */
    private float paddingHack;
    private float radius;

    public void setPaddingHack(float paddingHack) {
        this.paddingHack = paddingHack;
    }

    public void setRadius(float radius) {
        this.radius = radius;
    }

    /**
     * Empty text draws nothing. The position centers the glyph's width horizontally and its
     * ascent-to-descent box vertically. For example, with a height of 100, an ascent of -40 and a
     * descent of 10, the baseline is 50 - (-30 / 2) = 65.
     */
    private void drawCenteredText(Canvas canvas, String text) {
        if (AppUtils.isEmpty(text))
            return;
        Paint paint = textPaint;
        float textWidth = paint.measureText(text);
        float xPos = (getWidth() / 2) - (textWidth / 2f);

        int h = getHeight();
        float yPos = (h / 2) - ((paint.descent() + paint.ascent()) / 2f);

        paint.setColor(textColor);
        // The alpha is set after the color because setColor also replaces the alpha. A value of 50
        // out of 255 makes the glyph a faint backdrop.
        paint.setAlpha(50);

        // A glyph wider than the view starts at the left edge instead of a negative x, and the
        // baseline is kept inside the view's height.
        if (xPos < 0) xPos = 0;
        if (yPos > h) yPos = h;
        canvas.drawText(text, xPos, yPos, paint);
    }

    public String defaultText = "\u1003";
    public boolean showText = true;

    /**
     * This is protected and called from the constructors, so overrides run before subclass field
     * initializers; they must call super.init() first so that textPaint exists.
     */
    protected void init() {
        radius = 10f;
        paddingHack = radius / 2f;

        if (isInEditMode()) {
            textColor = Color.WHITE;
        } else {
            textColor = AndroidUtils.getColorCompat(getContext(), R.color.TGLightGreyColor);
        }

        boldPaint = new Paint();
        boldPaint.setTypeface(Typeface.DEFAULT_BOLD);
        boldPaint.setAntiAlias(true);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        minWidth = AndroidUtils.toPixels(65, metrics);
        textSizePx = AndroidUtils.toPixels(50, metrics);
        iconSize = AndroidUtils.toPixels(48, metrics);
        boldPaint.setFakeBoldText(true);

        textPaint = new Paint();
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSizePx);
        if (isInEditMode() == false)
            setTypeface(FontCache.getMtripSubjectsFont(getContext()));
    }

    Path clipPath = new Path();

    @Override
    protected void onDraw(Canvas canvas) {
        try {
            if (showText) {
                // Only one glyph is drawn, chosen in this priority order: degree, exclamation,
                // comma, and then defaultText.
                if (showDegree)
                    drawCenteredText(canvas, "\u00b0");
                else if (showExclamation)
                    drawCenteredText(canvas, "!");
                else if (showComma)
                    drawCenteredText(canvas, ",");
                else
                    drawCenteredText(canvas, defaultText);
            }

            if (roundedClip) {
                clipPath.rewind();

                int cH = getWidth();
                int cW = getHeight();

                // The rectangle spans the view's width and height, inset by paddingHack on every
                // side, and clipping to it cuts off the corners of the image that is drawn next.
                contentRect.left = paddingHack;
                contentRect.top = paddingHack;
                contentRect.right = cH - paddingHack;
                contentRect.bottom = cW - paddingHack;
                clipPath.addRoundRect(contentRect, radius, radius, Path.Direction.CW);
                canvas.clipPath(clipPath);
            }

            // The image is drawn after the glyph, so it covers the glyph wherever it is opaque.
            super.onDraw(canvas);
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    public boolean drawIndicator = true;
}
