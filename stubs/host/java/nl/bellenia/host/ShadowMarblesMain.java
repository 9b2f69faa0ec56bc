/*
 * calls is static, so it gathers calls from every instance and keeps them across runs until reset.
 * calls(name) streams the list under its own lock, as a synchronized list needs for iteration, and
 * last and count build on it.
 */
package nl.bellenia.host;

import android.content.res.AssetManager;
import android.util.Log;
import android.view.Surface;

import nl.bellenia.marbles.MarblesMain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the native library nativeMarbles (the game: engine, renderer, game logic), which is
 * not part of this project. As a Robolectric shadow of MarblesMain it serves every native method:
 * it keeps each call with its arguments, so that a run or a test can read what the game would have
 * received, and logs one line per call. nativeFillArray hands over the bytes in fillData, and
 * nativeReadArray keeps what it is passed in readData.
 */
@Implements(MarblesMain.class)
public class ShadowMarblesMain extends ShadowActivity {
    private static final String TAG = "nativeMarbles";

    /** One call that the game received: the method's name and its arguments. */
    public record Call(String name, List<Object> args) {}

    public static final List<Call> calls = Collections.synchronizedList(new ArrayList<>());
    public static volatile byte[] fillData = new byte[0];
    public static volatile byte[] readData;

    private static void received(String name, Object... args) {
        calls.add(new Call(name, Arrays.asList(args)));
        Log.i(TAG, name + Arrays.deepToString(args));
    }

    /** The arguments of each call of that name, in order. */
    public static List<List<Object>> calls(String name) {
        synchronized (calls) {
            return calls.stream().filter(call -> call.name().equals(name)).map(Call::args).collect(Collectors.toList());
        }
    }

    /** The arguments of the last call of that name, or null when there was none. */
    public static List<Object> last(String name) {
        List<List<Object>> named = calls(name);
        return named.isEmpty() ? null : named.get(named.size() - 1);
    }

    public static int count(String name) {
        return calls(name).size();
    }

    public static void reset() {
        calls.clear();
        fillData = new byte[0];
        readData = null;
    }

    @Implementation
    protected static void nativeInit() {
        received("nativeInit");
    }

    @Implementation
    protected void nativeOnCreate(int sdkVersion, float xDpi, float yDpi, String externalStoragePath,
                                  String languageCodeList, long firstInstallTimeSec, long lastUpdateTimeSec,
                                  boolean packageVersionChanged, boolean firstAppStartAfterInstall,
                                  long androidId, boolean enableLogging, int verMajor, int verMinor, int build,
                                  int time, String packageName, String appData, String localeMap,
                                  String brandingId) {
        received("nativeOnCreate", sdkVersion, xDpi, yDpi, externalStoragePath, languageCodeList,
            firstInstallTimeSec, lastUpdateTimeSec, packageVersionChanged, firstAppStartAfterInstall,
            androidId, enableLogging, verMajor, verMinor, build, time, packageName, appData, localeMap,
            brandingId);
    }

    @Implementation
    protected void nativeOnStart(String startupData) {
        received("nativeOnStart", startupData);
    }

    @Implementation
    protected void nativeOnResume(String startupData) {
        received("nativeOnResume", startupData);
    }

    @Implementation
    protected void nativeOnPause() {
        received("nativeOnPause");
    }

    @Implementation
    protected void nativeOnStop() {
        received("nativeOnStop");
    }

    @Implementation
    protected void nativeOnDestroy() {
        received("nativeOnDestroy");
    }

    @Implementation
    protected void nativeBackPressed() {
        received("nativeBackPressed");
    }

    @Implementation
    protected void nativeSetSurface(Surface surface) {
        received("nativeSetSurface", surface);
    }

    @Implementation
    protected static void nativeSetParallaxValues(float x, float y) {
        received("nativeSetParallaxValues", x, y);
    }

    @Implementation
    protected static void nativeJumpDevice(float v) {
        received("nativeJumpDevice", v);
    }

    @Implementation
    protected static void nativeSetDeviceOrientation(float ax, float ay, float az, float angle) {
        received("nativeSetDeviceOrientation", ax, ay, az, angle);
    }

    @Implementation
    protected void handleInputDown(int pointerId, int x, int y) {
        received("handleInputDown", pointerId, x, y);
    }

    @Implementation
    protected void handleInputMove(int pointerId, int x, int y) {
        received("handleInputMove", pointerId, x, y);
    }

    @Implementation
    protected void handleInputUp(int pointerId, int x, int y) {
        received("handleInputUp", pointerId, x, y);
    }

    @Implementation
    protected void handleInputCancel() {
        received("handleInputCancel");
    }

    @Implementation
    protected void nativeFocusChanged(boolean hasFocus) {
        received("nativeFocusChanged", hasFocus);
    }

    @Implementation
    protected void nativeSetScreenInsets(int insetL, int insetR, int insetT, int insetB) {
        received("nativeSetScreenInsets", insetL, insetR, insetT, insetB);
    }

    @Implementation
    protected int nativeReadArray(byte[] data) {
        received("nativeReadArray", data.length);
        readData = data.clone();
        return data.length;
    }

    @Implementation
    protected int nativeFillArray(byte[] data) {
        byte[] source = fillData;
        int length = Math.min(source.length, data.length);
        System.arraycopy(source, 0, data, 0, length);
        received("nativeFillArray", data.length, length);
        return length;
    }

    @Implementation
    protected void nativeUrlRequestResult(int requestId, boolean success, int responseCode,
                                          String responseString, byte[] responseData) {
        received("nativeUrlRequestResult", requestId, success, responseCode, responseString, responseData);
    }

    @Implementation
    protected void nativeReceivedScanCode(int resultCode, String scanCode) {
        received("nativeReceivedScanCode", resultCode, scanCode);
    }

    @Implementation
    protected void nativeReceivedKeyboardInput(String input, boolean completed) {
        received("nativeReceivedKeyboardInput", input, completed);
    }

    @Implementation
    protected void nativeSetUserImage(byte[] colorData) {
        received("nativeSetUserImage", (Object) colorData);
    }

    @Implementation
    protected void nativeWebViewResult(int buttonResult, String text) {
        received("nativeWebViewResult", buttonResult, text);
    }

    @Implementation
    protected static void nativeAddAssetManager(AssetManager assetManager) {
        received("nativeAddAssetManager", assetManager);
    }
}
