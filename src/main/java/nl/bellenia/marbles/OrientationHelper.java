/*
 * Tracks a reference rotation and reports how far the device has turned from it, in
 * screen-relative axes. Each computeAngles call trims the event values with truncateValues and
 * turns them into a rotation matrix. It then remaps both that matrix and the reference matrix for
 * the current display rotation and asks SensorManager for the angle change, which is scaled and
 * clamped. The reference is either the identity rotation from setIdentityReference or, after
 * invalidate, the next event passed in; that event yields null instead of angles. All matrices and
 * returned arrays are reused fields, so each result is overwritten by the next call.
 */
package nl.bellenia.marbles;

import android.content.Context;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

/**
 * Converts rotation vector sensor values into angle changes relative to a
 * reference orientation, adjusted to the display rotation.
 *
 * The returned three float elements are azimuth, pitch and roll changes,
 * normalized to the -1..1 range (1 = 90 degrees).
 */

class OrientationHelper {

    /**
     * Reused buffer for trimmed values, allocated on the first event that has more than four
     * values.
     */
    private float[] values;

    float[] truncateValues(SensorEvent event) {
        final float[] eventValues = event.values;

        // Longer arrays are copied into the shared buffer; shorter ones are returned as they are,
        // so the result can be the event's own array.
        if (eventValues.length > 4) {
            // Only the first four values are used for the rotation matrix.
            if (values == null)
                values = new float[4];
            System.arraycopy(eventValues, 0, values, 0, 4);
            return values;
        } else
            return eventValues;
    }

    /**
     * Filled by getAngleChange and returned by computeAngles: index 0 is rotation about z, 1 about
     * x, 2 about y, in radians before scaling.
     */
    private float[] angles = new float[3];
    /**
     * False until setReference runs and again after invalidate.
     */
    private boolean hasReference = false;
    private float[] referenceMatrix = new float[16];
    private float[] rotationMatrix = new float[16];
    private float[] remappedMatrix = new float[16];
    private float[] remappedReference = new float[16];

    public float[] computeAngles(Context context, SensorEvent event) {
        if (event == null)
            return null;

        final float[] sensorValues = truncateValues(event);

        // With no reference, the current sample becomes the reference, so this call yields null
        // and later calls measure from this pose.
        if (!hasReference) {
            setReference(sensorValues);
            return null;
        }

        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorValues);

        // Display rotation is read on every call, so a turned screen takes effect on the next
        // sample.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = wm.getDefaultDisplay().getRotation();

        // Both matrices are remapped to the screen axes so that the angles follow the displayed
        // orientation.
        switch (rotation) {
            // Natural orientation needs no remap; the other cases remap both matrices with the
            // same axes so their difference is taken in screen coordinates.
            case Surface.ROTATION_0:
                SensorManager.getAngleChange(angles, rotationMatrix, referenceMatrix);
                break;
            case Surface.ROTATION_90:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_X, remappedMatrix);
                SensorManager.remapCoordinateSystem(referenceMatrix, SensorManager.AXIS_Y,
                        SensorManager.AXIS_MINUS_X, remappedReference);
                SensorManager.getAngleChange(angles, remappedMatrix, remappedReference);
                break;
            case Surface.ROTATION_180:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X,
                        SensorManager.AXIS_MINUS_Y, remappedMatrix);
                SensorManager.remapCoordinateSystem(referenceMatrix, SensorManager.AXIS_MINUS_X,
                        SensorManager.AXIS_MINUS_Y, remappedReference);
                SensorManager.getAngleChange(angles, remappedMatrix, remappedReference);
                break;
            case Surface.ROTATION_270:
                SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y,
                        SensorManager.AXIS_X, remappedMatrix);
                SensorManager.remapCoordinateSystem(referenceMatrix, SensorManager.AXIS_MINUS_Y,
                        SensorManager.AXIS_X, remappedReference);
                SensorManager.getAngleChange(angles, remappedMatrix, remappedReference);
                break;
        }

        // simple normalizing (1.0 = 90 degrees)

        for (int i=0; i<angles.length; ++i) {
            // Radians are divided by π/2: π/4 (45 degrees) becomes 0.5, while 2.1 rad gives about
            // 1.34 and is clamped to 1.
            angles[i] /= Math.PI / 2.;
            if (angles[i] > 1.)
                angles[i] = 1.f;
            else if (angles[i] < -1.)
                angles[i] = -1.f;
        }

        return angles;
    }

    /**
     * The next computeAngles call then captures a new reference instead of returning angles.
     */
    public void invalidate() {
        hasReference = false;
    }

    public void setIdentityReference() {
        // Quaternion (0, 0, 0, 1) with w last gives the identity matrix, so angles are measured
        // from the sensor's world frame.
        float[] identity = new float[4];
        identity[0] = 0.f;
        identity[1] = 0.f;
        identity[2] = 0.f;
        identity[3] = 1.f;
        setReference(identity);
    }

    /**
     * Builds the 4x4 reference matrix that every later computeAngles call compares against.
     */
    protected void setReference(float[] sensorValues) {
        SensorManager.getRotationMatrixFromVector(referenceMatrix, sensorValues);
        hasReference = true;
    }
}
