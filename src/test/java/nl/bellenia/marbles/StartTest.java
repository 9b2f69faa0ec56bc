/*
 * Checks what MarblesMain passes to nativeOnCreate, that lifecycle and focus changes reach the
 * native side and the accelerometer listener, and the density fallback. nativeOnCreate arguments
 * are read by position: 1 and 2 are the x and y density in dots per millimetre, 8 the first-start
 * flag, 11 to 13 the manifest version values and 15 the package name.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.SensorManager;
import android.util.DisplayMetrics;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.List;

public class StartTest extends MarblesTestBase {
    @Test
    public void nativeOnCreateGetsManifestVersionPackageAndFirstStartOnlyOnce() {
        start();
        List<Object> first = last("nativeOnCreate");
        assertEquals(Arrays.asList(1, 0, 1), first.subList(11, 14));
        assertEquals("com.example.marbles", first.get(15));
        assertEquals(true, first.get(8));

        // After a full teardown and restart the first-start flag is false, so the flag outlives
        // the activity instance.
        controller.pause().stop().destroy();
        start();
        assertEquals(false, last("nativeOnCreate").get(8));
    }

    @Test
    public void lifecycleAndFocusAreForwarded() {
        start();
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        // The sensor listener is registered while the activity is resumed and removed on pause.
        assertFalse(sensors.getListeners().isEmpty());
        controller.pause();
        assertEquals(1, count("nativeOnPause"));
        assertTrue(sensors.getListeners().isEmpty());
        controller.windowFocusChanged(false);
        assertEquals(Arrays.asList(false), last("nativeFocusChanged"));
        controller.stop().destroy();
        assertEquals(1, count("nativeOnStop"));
        assertEquals(1, count("nativeOnDestroy"));
    }

    @Test
    public void xyDpiFarApartFallsBackToTheGenericDensityEitherWay() {
        // 160 dpi divided by 25.4 mm per inch is about 6.299 dots per millimetre.
        float genericDpm = 160 / 25.4f;
        // Both orders are tried, so the fallback does not depend on which axis reports the larger
        // value.
        for (float[] xy : new float[][] {{300, 200}, {200, 300}}) {
            DisplayMetrics metrics = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
            metrics.xdpi = xy[0];
            metrics.ydpi = xy[1];
            start();
            // 300 and 200 are far apart, so both axes get the generic density instead of the
            // reported values.
            assertEquals(genericDpm, (float) last("nativeOnCreate").get(1), 1e-4f);
            assertEquals(genericDpm, (float) last("nativeOnCreate").get(2), 1e-4f);
        }
    }
}
