/*
 * Base activity for the camera screen: it builds a full-screen camera and overlay layout on top of
 * the compass activity, with a seek bar that sets the search distance. Moving the bar calls
 * refreshAugmentedView and repaints the camera view. Accelerometer and magnetic field events
 * repaint the overlay. Touches on the overlay are hit-tested against the POI views held by
 * ArPoiManager. Subclasses react through the empty hooks refreshAugmentedView, onPoiSelected and
 * onTouchOutside. initActivity must run first, since the listeners use the views it looks up.
 */
package com.velbevik.ar;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;

import com.aruba.guide.R;
import com.velbevik.ar.camera.CameraSurfaceView;
import com.velbevik.ar.views.PoiView;
import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.SettingsManager;

public abstract class AugmentedActivity extends CompassActivity implements View.OnTouchListener {

    protected CameraSurfaceView cameraView = null;
    protected SeekBar           distanceBar = null;
    protected AugmentedLayout   arLayout = null;
    /**
     * Both a progress change and the end of a drag refresh the subclass view and repaint the
     * camera. A failure, such as a null cameraView after onDestroy, is reported instead of thrown.
     */
    private   SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {

        @Override public final void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser) {
            try {
                refreshAugmentedView ();
                cameraView.invalidate();
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
        @Override public final void onStartTrackingTouch (SeekBar seekBar) {}
        @Override public final void onStopTrackingTouch  (SeekBar seekBar) {
            try {
                refreshAugmentedView ();
                cameraView.invalidate();
            } catch (Exception e) {
                AndroidUtils.reportException(e, false);
            }
        }
    };


    //
    // Lifecycle
    //

    @Override protected void initActivity(Bundle savedInstanceState) {
        super.initActivity(savedInstanceState);

        // Window features must be requested before setContentView, so this order is required.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.setContentView(R.layout.augmented_reality_activity);

        cameraView = (CameraSurfaceView)findViewById(R.id.cameraSV);
        arLayout   = (AugmentedLayout)  findViewById(R.id.arLayoutARL);
        arLayout.setOnTouchListener(this);
        distanceBar = (SeekBar) findViewById(R.id.distanceSB);
        // The bar ranges from 0 to the configured zoom level. The saved distance defaults to half
        // of it, so a max of 10 restores 5 on first launch.
        distanceBar.setMax(SettingsManager.fromContext(getApplicationContext()).zoomLevel);
        distanceBar.setProgress(preferences.getInt("com.velbevik.pref.key.ar.distance", distanceBar.getMax()/2));
        // The listener is attached after setProgress so that restoring the saved value does not
        // fire a refresh.
        distanceBar.setOnSeekBarChangeListener(this.seekBarListener);
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Release the camera view.
        if (cameraView != null) { cameraView.release(); }
        cameraView = null;

        // Drop the cached overlay.
        if (arLayout != null) { arLayout.clearOverlay(); }
        arLayout = null;

        this.distanceBar     = null;
        this.seekBarListener = null;
    }


    //
    // Events
    //

    @Override
    public void onSensorChanged(final SensorEvent event) {
        try {
            super.onSensorChanged(event);

            if (!isFinishing () && arLayout != null && event != null) {
                switch(event.sensor.getType()) {
                case Sensor.TYPE_ACCELEROMETER  :
                case Sensor.TYPE_MAGNETIC_FIELD : {
                    // postInvalidate schedules a redraw even from a non-UI thread. Other sensor
                    // types leave the overlay alone.
                    arLayout.postInvalidate ();
                }
                    break;
                }
            }
        } catch (Exception e) {
            AndroidUtils.reportException(e, false);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The first POI view containing the point wins. Every action on it is consumed, but only
        // ACTION_UP selects it.
        for (final PoiView poi : ArPoiManager.getPoiViews()) {
            final boolean success = poi.contains(event.getX(), event.getY());
            if (success) {
                if (event.getAction() == MotionEvent.ACTION_UP) {onPoiSelected (poi);}
                return success;
            }
        }

        // When no POI is hit, the subclass clears its selection and the event falls through to the
        // activity's own touch handling.
        onTouchOutside();
        return super.onTouchEvent(event);
    }


    //
    // Event callbacks
    //

    protected void onTouchOutside() {}

    protected void onPoiSelected (PoiView poi) {}

    protected void refreshAugmentedView() {}

}
