package nl.bellenia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.provider.Settings;

import nl.bellenia.marbles.MarblesMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start: does the host's part of starting the app under Robolectric, as a device would, and
 * no more. It gives the device an ANDROID_ID and an accelerometer, sends log output to standard
 * output and builds MarblesMain from the launcher intent through create, start, resume and
 * visible. What the native stand-in (ShadowMarblesMain) receives is printed as it arrives.
 * Run it with: mvn -q test -Dtest=MarblesLauncher
 */
@RunWith(RobolectricTestRunner.class)
public class MarblesLauncher {
    /** The device's part: an ANDROID_ID and an accelerometer, which Robolectric lacks. */
    public static void prepareDevice(String androidId) {
        Application application = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(application.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    public static Intent launchIntent() {
        Application application = RuntimeEnvironment.getApplication();
        return application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
    }

    @Test
    public void start() {
        ShadowLog.stream = System.out;
        prepareDevice("5d1c0ffee0dd1ce5");
        ActivityController<MarblesMain> controller =
            Robolectric.buildActivity(MarblesMain.class, launchIntent()).create().start().resume().visible();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("MarblesMain started: " + controller.get().getPackageName());
    }
}
