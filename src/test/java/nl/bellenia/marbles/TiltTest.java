/*
 * Drives the tilt code with sensor events. A rotation vector present before start sets the
 * parallax and is then kept over the accelerometer. The accelerometer alone sets parallax from
 * gravity and reports a jump on a sharp upward peak. OrientationHelper measures angles against its
 * first event.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.util.List;

public class TiltTest extends MarblesTestBase {
    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    private static void send(int type, float... values) {
        Sensor sensor = sensorManager().getDefaultSensor(type);
        shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build(), sensor);
    }

    @Test
    public void rotationVectorSetsParallaxAndThenOutranksTheAccelerometer() {
        shadowOf(sensorManager()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        start();
        // 45 degrees about the x axis from the identity reference: a pitch of 0.5
        send(Sensor.TYPE_ROTATION_VECTOR, (float) Math.sin(Math.PI / 8), 0, 0, (float) Math.cos(Math.PI / 8));
        List<Object> parallax = last("nativeSetParallaxValues");
        assertEquals(0f, (float) parallax.get(0), 1e-4f);
        // Both tests agree on a scale of angle over 90 degrees: 45 degrees gives 0.5 here, and 30
        // degrees gives 1/3 below.
        assertEquals(0.5f, (float) parallax.get(1), 1e-4f);
        assertEquals(Sensor.TYPE_ROTATION_VECTOR, activity.javaGetTiltSensor());

        // The same 30-degree gravity reading that tilts in the next test leaves the latest
        // parallax values unchanged once the rotation vector is in use.
        send(Sensor.TYPE_ACCELEROMETER, 0, 4.905f, 8.496f);
        assertEquals(parallax, last("nativeSetParallaxValues"));
        assertEquals(Sensor.TYPE_ROTATION_VECTOR, activity.javaGetTiltSensor());
    }

    @Test
    public void accelerometerAloneTiltsAndASharpUpwardPeakJumps() {
        startBeforeResume();
        // Before resume no tilt sensor is chosen yet, so the type reads 0.
        assertEquals(0, activity.javaGetTiltSensor());
        controller.resume();

        // 30 degrees of tilt about the x axis is a third of the range
        send(Sensor.TYPE_ACCELEROMETER, 0, 4.905f, 8.496f);
        // 4.905 and 8.496 are 9.81 times the sine and cosine of 30 degrees, so gravity lies 30
        // degrees off the z axis toward y.
        List<Object> parallax = last("nativeSetParallaxValues");
        assertEquals(1 / 3f, (float) parallax.get(0), 1e-3f);
        assertEquals(0f, (float) parallax.get(1), 1e-3f);
        assertEquals(Sensor.TYPE_ACCELEROMETER, activity.javaGetTiltSensor());
        assertEquals(0, count("nativeJumpDevice"));

        // Raising z from about 8.5 to 30, far above gravity, is the peak that makes exactly one
        // nativeJumpDevice call.
        send(Sensor.TYPE_ACCELEROMETER, 0, 4.905f, 30f);
        assertEquals(1, count("nativeJumpDevice"));
    }

    @Test
    public void deviceHeldStillInTheReferencePoseOnARotatedDisplayGivesNoAngleChange() {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        SensorEvent tilted = SensorEventBuilder.newBuilder(sensor, new float[] {(float) Math.sin(Math.PI / 8), 0, 0, (float) Math.cos(Math.PI / 8)}).build();
        OrientationHelper helper = new OrientationHelper();
        // The first event only becomes the reference and gives null. The same pose again measures
        // zero in all three angles, even with the display at 90 degrees.
        assertNull(helper.computeAngles(context, tilted));
        assertArrayEquals(new float[3], helper.computeAngles(context, tilted), 1e-6f);
    }
}
