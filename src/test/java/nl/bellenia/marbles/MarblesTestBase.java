package nl.bellenia.marbles;

import android.content.Intent;

import nl.bellenia.host.MarblesLauncher;
import nl.bellenia.host.ShadowMarblesMain;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/** Builds MarblesMain as Android does, on a device with an ANDROID_ID and an accelerometer. */
@RunWith(RobolectricTestRunner.class)
public abstract class MarblesTestBase {
    protected ActivityController<MarblesMain> controller;
    protected MarblesMain activity;

    @Before
    public void prepareDevice() {
        ShadowMarblesMain.reset();
        MarblesLauncher.prepareDevice("5d1c0ffee0dd1ce5");
    }

    protected MarblesMain start(Intent intent) {
        controller = Robolectric.buildActivity(MarblesMain.class, intent).setup();
        activity = controller.get();
        return activity;
    }

    protected MarblesMain start() {
        return start(MarblesLauncher.launchIntent());
    }

    protected static List<Object> last(String nativeMethod) {
        return ShadowMarblesMain.last(nativeMethod);
    }
}
