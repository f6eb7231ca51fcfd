/*
 * Custom view that paints a downward-pointing triangle: first an outer fill in colorBorder, then
 * an inner one in colorArrow inset by a pixel, so the border shows as a thin edge along the
 * slanted sides. Every constructor calls init, which subclasses override to pick other colours;
 * paint and arrowPath are reused and reset on each draw.
 */
package com.velbevik.osm.views.overlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import com.aruba.guide.R;
import com.velbevik.tools.AndroidUtils;

public class ArrowBallon extends View {

    final Paint paint = new Paint();
    final Path arrowPath = new Path();

    protected int colorBorder;
    protected int colorArrow;

    public ArrowBallon(Context context, AttributeSet attrs, int style) {
        super(context, attrs, style);
        init();
    }

    public ArrowBallon(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ArrowBallon(Context context) {
        super(context);
        init();
    }

    protected void init() {
        if (!isInEditMode()) {
            colorBorder = AndroidUtils.getColorCompat(getContext(), R.color.ultraLightGreyColor);
            colorArrow = Color.WHITE;
        } else {
            colorBorder = Color.RED;
            colorArrow = Color.BLUE;
        }

        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeWidth(AndroidUtils.toPixels(6, getResources().getDisplayMetrics()));

        if (!isInEditMode()) {
            arrowPath.setFillType(Path.FillType.EVEN_ODD);
        }
    }


    /**
     * The setters only store the colour; it takes effect the next time onDraw runs.
     */
    public void setColorBorder(int colorBorder) {
        this.colorBorder = colorBorder;
    }

    public void setColorArrow(int colorArrow) {
        this.colorArrow = colorArrow;
    }

    @Override
    protected void onDraw(Canvas canvas) {

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        if (width < 0 || height < 0) {
            return;
        }


        // draw border
        arrowPath.reset();

        // Outer triangle: apex at bottom centre, base along the top edge; for a 40×20 view the
        // corners are (20,20), (0,0) and (40,0), with width/2 as integer division.
        arrowPath.moveTo(width / 2, height);
        arrowPath.lineTo(0, 0);
        arrowPath.lineTo(width, 0);
        arrowPath.close();

        paint.setColor(colorBorder);
        canvas.drawPath(arrowPath, paint);


        // draw arrow
        paint.setColor(colorArrow);

        arrowPath.reset();

        // Inner triangle is a pixel shorter and narrower, (20,19), (1,0) and (38,0) for 40×20,
        // leaving the border visible on both slanted sides.
        arrowPath.moveTo(width / 2, height - 1);
        arrowPath.lineTo(1, 0);
        arrowPath.lineTo(width - 2, 0);
        arrowPath.close();

        canvas.drawPath(arrowPath, paint);


        super.onDraw(canvas);
    }
}
