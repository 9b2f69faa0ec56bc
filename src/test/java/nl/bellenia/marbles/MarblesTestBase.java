package nl.bellenia.marbles;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import nl.bellenia.host.MarblesLauncher;
import nl.bellenia.host.ShadowMarblesMain;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Builds MarblesMain as Android does, on a device with an ANDROID_ID and an accelerometer. */
@RunWith(RobolectricTestRunner.class)
public abstract class MarblesTestBase {
    protected ActivityController<MarblesMain> controller;
    protected MarblesMain activity;

    @Before
    public void prepareDevice() {
        // Superclass @Before methods run before a subclass's, so the device is ready when subclass
        // setup calls start().
        ShadowMarblesMain.reset();
        // This ANDROID_ID is one on which alerts post no notification.
        MarblesLauncher.prepareDevice("5d1c0ffee0dd1ce5");
    }

    protected void start(Intent intent) {
        // setup() drives create, start, postCreate, resume and visible, leaving the activity
        // resumed.
        controller = Robolectric.buildActivity(MarblesMain.class, intent).setup();
        activity = controller.get();
    }

    protected void start() {
        start(MarblesLauncher.launchIntent());
    }

    /** Created and started from the launcher, not yet resumed. */
    protected void startBeforeResume() {
        // Stopping short of resume lets a test deliver results before the first onResume.
        controller = Robolectric.buildActivity(MarblesMain.class, MarblesLauncher.launchIntent()).create().start();
        activity = controller.get();
    }

    /** MarblesMain's root layout: the surface view first, then the fields and views it adds. */
    protected ViewGroup rootLayout() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // MarblesMain's root layout is the first child of the content frame.
        return (ViewGroup) content.getChildAt(0);
    }

    protected EditText keyboardField() {
        // Returns the first EditText found, or null if none has been added.
        for (int i = 0; i < rootLayout().getChildCount(); i++) {
            if (rootLayout().getChildAt(i) instanceof EditText) {
                return (EditText) rootLayout().getChildAt(i);
            }
        }
        return null;
    }

    /** Calls a java* method as the native library does through JNI, private ones included. */
    protected Object callJava(String method, Object... args) throws ReflectiveOperationException {
        // The first method with this name is called, so overloads are not told apart. The
        // arguments must fit its parameters after unboxing.
        for (Method candidate : MarblesMain.class.getDeclaredMethods()) {
            if (candidate.getName().equals(method)) {
                candidate.setAccessible(true);
                return candidate.invoke(activity, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    protected static List<Object> last(String nativeMethod) {
        return ShadowMarblesMain.last(nativeMethod);
    }

    protected static int count(String nativeMethod) {
        return ShadowMarblesMain.count(nativeMethod);
    }

    /** The arguments of each call of that name, in order. */
    protected static List<List<Object>> calls(String nativeMethod) {
        return ShadowMarblesMain.calls(nativeMethod);
    }

    /** Waits for work on background threads, running what they post to the main looper. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // Gives up with an AssertionError after 10 seconds.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            // Each turn runs callbacks posted to the main looper, which may be what makes the
            // condition true.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A final idle runs anything posted just as the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
