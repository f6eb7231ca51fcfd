/*
 * Paints the AR overlay from ArPoiManager: each POI view draws its marker, then its label if that
 * applies. The POI whose id matches the selected id gets an overlay bubble at its screen position
 * with its label on top, whatever its visibility flags. Other POIs show a label only when both the
 * view and its label are visible. One OverlayView is built lazily and moved on each draw until
 * clearOverlay drops it.
 */
package com.velbevik.ar;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.velbevik.ar.views.PoiView;
import com.velbevik.ar.views.overlay.OverlayView;

public class AugmentedLayout extends View {

    private OverlayView overlay   = null;
    private boolean     drawing   = false;


    //
    // Constructor
    //

    public AugmentedLayout(Context context) {
        super(context);
        this.setWillNotDraw(false);
    }

    public AugmentedLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.setWillNotDraw(false);
    }

    public AugmentedLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.setWillNotDraw(false);
    }


    //
    // Drawing
    //

    @Override protected void onDraw(Canvas canvas) {
        if (canvas == null)        {return;}
        // Skips a draw that begins while another is still marked as running.
        if (drawing == true)       {return;}

        // Guard against re-entrant draws.
        drawing = true;

        // Get selected poi view ID.
        int selectedPoiID = ArPoiManager.getSelectedPoiId();

        // Draw poi views given their properties in model.
        for (final PoiView poi : ArPoiManager.getPoiViews()) {
            poi.drawMarker(canvas);

            // Ids at or below zero mean no selection, so the -1 set by resetSelection draws no
            // overlay.
            if (selectedPoiID > 0 && poi.pointOfInterest != null && selectedPoiID == poi.pointOfInterest.poiId) {

                float x = poi.getScreenX();
                float y = poi.getScreenY();

                if (overlay == null) {overlay = new OverlayView(x, y);}

                overlay .setPosition(x, y);
                overlay .render(canvas);
                poi     .drawLabel(canvas);

            } else if (poi.isVisible() && poi.isLabelVisible()) {
                poi.drawLabel (canvas);
            }
        }

        drawing = false;
    }


    //
    // Overlay
    //

    public final void clearOverlay () {
        overlay = null;
    }

}
