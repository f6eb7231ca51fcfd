/*
 * Turns accelerometer and magnetometer readings into a compass heading corrected to true north and
 * passes it to a HeadingCallback. start registers this listener for both sensors, and
 * onSensorChanged smooths each reading with lowPass, builds a rotation matrix, and reports a new
 * heading at most once per 250 ms. setLocation must be called first: events are dropped while the
 * location is null, and the same call builds the declination model that the heading correction
 * reads. getRelativeBearing compares the last heading with the bearing to a destination, and stop
 * or release unregisters the listener.
 */
package com.velbevik.compass;

import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;

import com.velbevik.tools.AndroidUtils;
import com.velbevik.tools.MapUtils;

/**
 * Sensor listener for compass
 */
public final class HeadingSensor implements SensorEventListener
{
    // Callback interface
    // -----------------------------------------------------------------------------------------
    public interface HeadingCallback
    {
        boolean isActive();
        void onHeadingChanged(float heading);
    }

    // Class data
    // -----------------------------------------------------------------------------------------
    private static SensorManager sensorManager;
    /**
     * The manager and both sensors are static, so every instance shares them, and release on any
     * instance clears them for all.
     */
    private static Sensor accelerometer;
    private static Sensor magnetometer;
    /**
     * Holds the array that lowPass returns, which is the same accelValues or magValues array it
     * was given.
     */
    private static float[] smoothedValues = new float[3];

    // Sensor data
    // -----------------------------------------------------------------------------------------
    private long lastUpdateTime = System.currentTimeMillis();
    /**
     * Weight of each new sample in lowPass. The previous smoothed value keeps 0.889 of its weight.
     */
    private float filterFactor = 0.111f;
    private float[] accelValues = new float[3];
    private float[] magValues = new float[3];
    private float azimuth = 0;
    private float[] rotationMatrix = new float[9];
    private float[] inclinationMatrix = new float[9];
    private float[] orientation = new float[3];
    /**
     * Becomes true once both sensors have fed at least one nonzero sample. It is never reset
     * afterwards.
     */
    private boolean hasReading = false;

    // Instance data
    // -----------------------------------------------------------------------------------------
    private final int displayRotation;
    private Location location;
    private GeomagneticField declination;
    private final boolean available;
    private HeadingCallback callback;

    // Constructor
    // -----------------------------------------------------------------------------------------
    public HeadingSensor(final HeadingCallback callback, final int displayRotation, final Context context)
    {
        // When no compass is present, the method returns before fetching the manager, so the
        // static sensors keep whatever they held before.
        available = AndroidUtils.hasCompass(context);
        this.displayRotation = displayRotation;
        this.callback = callback;

        if (!available)
            return;

        sensorManager = (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);

        if (sensorManager != null)
        {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
    }

    // onSensorChanged
    // -----------------------------------------------------------------------------------------
    @Override
    public final void onSensorChanged(final SensorEvent event)
    {
        try
        {
            if (!available)
                return;

            // A non-null location also means setLocation has built the declination model, which
            // the heading step below needs.
            if (location == null)
                return;

            // Readings are dropped while the callback reports itself active.
            if (callback.isActive())
                return;

            if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
            {
                smoothedValues = lowPass(event.values, accelValues);
                System.arraycopy(smoothedValues, 0, accelValues, 0, 3);

                // The accelerometer side marks a reading ready only after the magnetometer has
                // delivered a nonzero x value. The magnetometer branch checks the accelerometer's
                // z value in the same way.
                if (magValues[0] != 0)
                    hasReading = true;
            }
            else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
            {
                smoothedValues = lowPass(event.values, magValues);
                System.arraycopy(smoothedValues, 0, magValues, 0, 3);

                if (accelValues[2] != 0)
                    hasReading = true;
            }

            if (!hasReading)
                return;

            // getRotationMatrix returns false when it cannot derive an orientation from the two
            // vectors. In that case no heading is sent.
            if (SensorManager.getRotationMatrix(rotationMatrix, inclinationMatrix, accelValues, magValues))
            {
                SensorManager.getOrientation(rotationMatrix, orientation);

                long now = System.currentTimeMillis();

                // Throttles output to at most about four headings a second. Because lastUpdateTime
                // starts at construction, the first heading arrives at least 250 ms after the
                // object is created.
                if (now - lastUpdateTime > 250)
                {
                    if (hasReading && available && !callback.isActive())
                    {
                        // azimuth in degrees, corrected from magnetic to true north
                        lastUpdateTime = System.currentTimeMillis();
                        // orientation[0] is the azimuth in radians. For example, π/2 becomes 90
                        // degrees, and adding a declination of 2 gives 92.
                        float newAzimuth = (orientation[0] * 360 / (2 * (float)Math.PI)) + declination.getDeclination();
                        // Only display rotation code 3 is corrected. With it, the 92 from the
                        // example becomes 2. The result is never wrapped into 0–360.
                        if ((displayRotation >= 0) && (displayRotation == 3))
                        {
                            // Surface.ROTATION_270
                            newAzimuth -= 90;
                        }

                        // Stored so that the two-argument getRelativeBearing can reuse the last
                        // reported heading.
                        azimuth = newAzimuth;
                        callback.onHeadingChanged(newAzimuth);
                    }
                }
            }
        }
        catch (final Exception ex)
        {
            // Exceptions are reported with the flag false and are not rethrown, so the sensor
            // thread keeps receiving events.
            AndroidUtils.reportException(ex, false);
        }
    }

    // lowPass
    // -----------------------------------------------------------------------------------------
    private float[] lowPass(float[] input, final float[] output)
    {
        // Each call blends the new sample into the output array in place. Starting from 0 with an
        // input of 9.8, the output becomes 1.088, then 2.055 on the next identical sample.
        for (int i = 0; i < input.length; i++)
            output[i] = (float)(output[i] * (1.0 - filterFactor) + input[i] * filterFactor);

        return output;
    }

    // onAccuracyChanged
    // -----------------------------------------------------------------------------------------
    @Override
    public final void onAccuracyChanged(final Sensor sensor, final int i)
    {
        sensor.getType();
    }

    // getRelativeBearing
    // -----------------------------------------------------------------------------------------
    public final float getRelativeBearing(final double destLatitude, final double destLongitude)
    {
        return getRelativeBearing(destLatitude, destLongitude, azimuth);
    }

    // getRelativeBearing
    // -----------------------------------------------------------------------------------------
    public final float getRelativeBearing(final double destLatitude, final double destLongitude, final float azimuth)
    {
        // Returns 0 both when there is no current location and when the coordinates are invalid,
        // so callers cannot tell these cases apart from a real zero.
        if (location == null)
            return 0;

        if (!MapUtils.isValidCoordinate(destLatitude, destLongitude))
            return 0;

        final Location destination = new Location("gps");
        destination.setLatitude(destLatitude);
        destination.setLongitude(destLongitude);

        // The result is the heading minus the bearing to the destination, without wrapping. For
        // example, a heading of 10 and a bearing of 170 give -160.
        return azimuth - location.bearingTo(destination);
    }

    // start
    // -----------------------------------------------------------------------------------------
    public final void start()
    {
        if (sensorManager != null)
        {
            // Rate code 1 is passed directly as the sampling rate for both sensors. Nothing
            // happens if the shared manager is null.
            sensorManager.registerListener(this, accelerometer, 1);
            sensorManager.registerListener(this, magnetometer, 1);
        }
    }

    // stop
    // -----------------------------------------------------------------------------------------
    public final void stop()
    {
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
        }
    }

    // release
    // -----------------------------------------------------------------------------------------
    public final void release()
    {
        if (sensorManager != null)
        {
            sensorManager.unregisterListener(this, accelerometer);
            sensorManager.unregisterListener(this, magnetometer);
            // Clearing the static manager also turns start and stop into no-ops for every other
            // instance.
            sensorManager = null;
        }

        accelerometer = null;
        magnetometer = null;
        accelValues = null;
        magValues = null;
        rotationMatrix = null;
        inclinationMatrix = null;
        orientation = null;
        location = null;
        callback = null;
        declination = null;
    }

    // setLocation
    // -----------------------------------------------------------------------------------------
    public final void setLocation(final Location location)
    {
        // Skips recomputing the declination when the location has not meaningfully changed.
        if (MapUtils.isSameLocation(this.location, location))
            return;

        this.location = location;

        if (this.location == null)
            return;

        // Builds the geomagnetic model for this position at the current time. onSensorChanged
        // reads its declination to shift magnetic north to true north.
        declination = new GeomagneticField(
                (float)location.getLatitude(),
                (float)location.getLongitude(),
                (float)location.getAltitude(),
                System.currentTimeMillis());
    }
}
