/*
 * Hosts a native game engine in one Android activity. onCreate loads the native library, collects
 * device, version, storage and preference data, and passes it to nativeOnCreate. After that,
 * lifecycle, surface, touch, focus and back-key events are forwarded to native methods. Native
 * code calls back into the java-prefixed methods for text entry, zlib compression, HTTP, audio, a
 * WebView overlay, QR scans, image picks, preferences, analytics and push messaging. The static
 * instance links the static logger to the live activity, and onCreateCompleted keeps the lifecycle
 * forwards idle until onCreate finishes; logging at error level throws after reporting.
 */
package nl.bellenia.marbles;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.backup.BackupManager;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.inapp.InAppManager;
import com.pushwoosh.tags.Tags;
import com.pushwoosh.tags.TagsBundle;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onCreate registers the activity as the SurfaceView holder's callback, so the surface methods
 * near the end of the class report the render surface's lifecycle. Methods that build or remove
 * views for native callers post that work with runOnUiThread.
 */
public class MarblesMain
extends Activity
implements SurfaceHolder.Callback, KeyEvent.Callback
{
	/**
	 * Tag for every logcat line, and also the ticker and title prefix of the debug exception
	 * notifications.
	 */
	private static String logTag 		= "Marbles";
	/**
	 * Default source label; the four-argument logger right-aligns it in a 37-character column of
	 * each log line.
	 */
	private static String sourceFileName	= "MarblesMain.java";

	/**
	 * Holds -1 until onCreate stores Build.VERSION.SDK_INT. hasArmv7Abi reads this static, so
	 * calling it before onCreate takes the pre-Lollipop branch.
	 */
	static int sdkVersion = -1;
	
	/**
	 * Set only at the end of initNative, after loadLibrary, nativeInit and nativeAddAssetManager
	 * have all returned. onCreate throws if it is still false just before nativeOnCreate.
	 */
	static boolean libraryLoaded 		= false;
	/**
	 * Guards the one-time library load, so concurrent initNative calls load and initialise it
	 * once.
	 */
	private static Object libraryLock	= new Object();

	/**
	 * onCreate resets this to false, then sets it only for the listed ANDROID_ID values. When true
	 * it sends all log levels to logcat, enables WebView content debugging, forces analytics and
	 * Crashlytics collection on, and allows exception notifications.
	 */
	static boolean debugLogging = false;
	
	/**
	 * Has an effect only together with debugLogging: when both are true, error and alert lines are
	 * no longer recorded as Crashlytics exceptions, and java_trackEvent returns at once.
	 */
	static boolean crashlyticsDisabled = false;
	
	/**
	 * SharedPreferences keys in the MarblesMainPrefs file. versionBuild holds the versionCode seen
	 * at the previous launch, bootCount counts launches, and installId holds a random 64-bit value
	 * created on the first launch.
	 */
	static String versionBuildKey		= "versionBuild";
	static String bootCountKey			= "bootCount";
	static String installIdKey 			= "installId";

	/**
	 * Keys for opaque strings that native code saves through javaSaveAppData,
	 * javaSaveCustomBrandingId and javaSaveLocaleMap; onCreate reads them back and passes them to
	 * nativeOnCreate.
	 */
	static String appDataKey 			= "appData";
	static String customBrandingIdKey	= "customBrandingId";
	static String localeMapKey			= "localeMap";

	/**
	 * Native code switches this through java_setEnableCrashlytics; it starts false for each new
	 * process.
	 */
	private static boolean enableCrashlytics = false;
	/**
	 * Gates java_trackEvent, javaSetUserName, javaSetUserProperty and java_trackEventPushwoosh;
	 * java_setEnableAnalytics changes it.
	 */
	private static boolean enableAnalytics = false;

	/**
	 * Static and assigned in onCreate only after the GLES check passes. Callers that reach it
	 * earlier either check for null or catch the resulting exception.
	 */
	private static FirebaseAnalytics firebaseAnalytics;

	/**
	 * Both audio mute values are stored as ints, default 0 when absent, and are read and written
	 * only as a pair by javaSavePreferenceAudio.
	 */
	static String mutedEffectsKey	= "mutedEffects";
	static String mutedMusicKey	= "mutedMusic";

	/**
	 * Request code used by java_pickImage and checked first in onActivityResult to recognise the
	 * image-picker result.
	 */
	static int pickImageRequestCode = 2;

	/**
	 * Both logger and javaLogger take this lock, so Java and native log lines share one counter
	 * and are not interleaved half-built.
	 */
	private static Object logLock			= new Object();
	/**
	 * Cycles through 1..999 and then 0. For example, after 999 the next increment gives 1000 %
	 * 1000 = 0. Only levels up to logInfo advance it; debug lines get "--- " instead.
	 */
	private static int logCounter = 0;

	/**
	 * Lower numbers are more severe. Checks such as logLevel <= logAlert and logLevel <= logInfo
	 * depend on this order, so renumbering changes which lines are reported.
	 */
	public static int logError = 0;
	public static int logAlert = 1;
	public static int logWarn = 2;
    public static int logInfo = 3;
	public static int logDebug = 4;

	/**
	 * Called exactly once per process, from initNative, right after the library loads.
	 */
	public static native void nativeInit();

	/**
	 * Called once, at the end of onCreate. The xDpi and yDpi parameters actually receive pixels
	 * per millimetre, languageCodeList is comma-separated, build receives versionCode and time
	 * receives the build time in seconds.
	 */
	public native void nativeOnCreate(final int sdkVersion, final float xDpi, final float yDpi,
											 final String externalStoragePath, final String languageCodeList,
											 final long firstInstallTimeSec, final long lastUpdateTimeSec,
											 final boolean packageVersionChanged, final boolean firstAppStartAfterInstall,
											 final long androidId, final boolean enableLogging,
											 final int verMajor, final int verMinor, final int build, final int time,
											 final String packageName, final String appData, final String localeMap, final String brandingId);

	/**
	 * onStart and onResume both pass the result of getStartupUrl. That call consumes the pending
	 * link, so usually only the first of the two receives it.
	 */
	public native void nativeOnStart(final String startupData);
	public native void nativeOnResume(final String startupData);
	public native void nativeOnPause();
	public native void nativeOnStop();
	public native void nativeOnDestroy();

	public native void nativeBackPressed();

	/**
	 * Receives the holder's Surface only when surfaceChanged reports a landscape-shaped size, and
	 * receives null from surfaceDestroyed.
	 */
	public native void nativeSetSurface(final Surface surface);

	public static native void nativeSetParallaxValues(final float x,final  float y);

	public static native void nativeJumpDevice(final float v);
	public static native void nativeSetDeviceOrientation(final float ax, final float ay, final float az, final float angle);

	/**
	 * The pointer id and pixel coordinates come from touchListener, with the coordinates truncated
	 * from float to int.
	 */
	public native void handleInputDown(int pointerId, int x, int y);

	public native void handleInputMove(int pointerId, int x, int y);

	public native void handleInputUp(int pointerId, int x, int y);

	/**
	 * Sent on ACTION_CANCEL without a pointer id; native code is expected to drop every active
	 * touch.
	 */
	public native void handleInputCancel();

	public native void nativeFocusChanged(boolean hasFocus);

	/**
	 * Sent only on API 28 and later, and only when at least one display-cutout inset is nonzero.
	 */
	public native void nativeSetScreenInsets(final int insetL, final int insetR,
													final int insetT, final int insetB);

	/**
	 * Hands a Java array to native code and returns how many bytes it took. javaDeflate and
	 * javaInflate treat any count below the array length as failure.
	 */
	public native int nativeReadArray(byte[] data);

	/**
	 * Native code writes into the supplied array and returns the number of bytes written; the
	 * callers treat zero or a negative value as failure.
	 */
	public native int nativeFillArray(byte[] data);

	/**
	 * Called from OkHttp's callback thread, once for each request that was actually enqueued.
	 * Requests rejected in javaUrlRequest before enqueueing produce no callback.
	 */
	public native void nativeUrlRequestResult(final int requestId,
													 final boolean success, final int responseCode, final String responseString, byte[] responseData);
	/**
	 * Result code 0 carries a scanned code; 3 means the scan returned no contents. Both are sent
	 * only while scanActive is set.
	 */
	public native void nativeReceivedScanCode(int resultCode, String scanCode);
	/**
	 * completed is false for each edit reported by the text watcher, and true when the text is
	 * submitted by the Done action, the back key or removeInputView(true).
	 */
	public native void nativeReceivedKeyboardInput(String input, boolean completed);

	/**
	 * Receives the picked image re-encoded as PNG bytes.
	 */
	public native void nativeSetUserImage(final byte[] colorData);

	/**
	 * buttonResult is 1 for the close button or back key and 2 for the page's onFinish call; text
	 * is the JSON built in closeWebView.
	 */
	public native void nativeWebViewResult(final int buttonResult, final String text);

	public static native void nativeAddAssetManager(AssetManager assetManager);

	/**
	 * Set first in onCreate and cleared at the end of onDestroy. The static logger reaches
	 * java_trackEvent through it, and sendExceptionNotification dereferences it.
	 */
	public static MarblesMain instance = null;
	/**
	 * Becomes true only as the last step of onCreate, so an early return (no GLES 2.0) leaves
	 * every guarded callback doing nothing.
	 */
	boolean onCreateCompleted = false;

	private ClipboardManager clipboardManager;

	/**
	 * Holds the result of tiltSensorHelper.start in each onResume; javaGetTiltSensor reports 0
	 * while it is false.
	 */
	private boolean hasTiltSensor;
	private ParallaxController tiltSensorHelper;

	private SurfaceView surfaceView;

	private FrameLayout rootLayout;

	/**
	 * A new integrator is made for every javaScanCode call; its result comes back through
	 * onActivityResult.
	 */
	private IntentIntegrator barcodeScanner;
	/**
	 * Set true in onResume. While false, a scanned code is stashed in unhandledScanUrl instead of
	 * going straight to native code.
	 */
	boolean scanActive = false;

	/**
	 * A non-null value means a keyboard session is open; onPause and onBackPressed check it to
	 * submit and close the session.
	 */
	private EditText keyboardInput;

	/**
	 * soundIds holds the SoundPool sample id for each 1-based native sound id. streamIds holds the
	 * last stream started for that id, or 0, and is locked while being changed by the per-call
	 * threads.
	 */
	SoundPool soundPool;
	int[] soundIds;
	int[] streamIds;

	/**
	 * One MediaPlayer is reused for both music tracks. The two descriptors stay open from
	 * createMediaPlayers until onDestroy closes them.
	 */
	MediaPlayer musicPlayer;
	AssetFileDescriptor musicDescriptorOne;
	AssetFileDescriptor musicDescriptorTwo;

	/**
	 * webView, webAppBridge, webViewGroup, webViewCloseButton and webViewLayoutListener are
	 * created together by startWebView and torn down together by closeWebView.
	 */
	WebView webView;
	WebAppBridge webAppBridge;

	Button webViewCloseButton;
	FrameLayout webViewGroup;
	ViewTreeObserver.OnGlobalLayoutListener webViewLayoutListener;

	/**
	 * While false, onCreate and onConfigurationChanged request landscape orientation.
	 */
	private boolean orientationUnlocked = false;

	/**
	 * versionMajor and versionMinor come from a "major.minor" versionName, and versionCode from
	 * the package. appBuildTime is in seconds and stays -1 if the build date cannot be read.
	 */
	int versionMajor = 0;
	int versionMinor = 0;
	int versionCode = 0;
	int appBuildTime = -1;

	/**
	 * userAgent is the User-Agent header for javaUrlRequest. deviceDescription goes into debug
	 * exception notifications. Both are rebuilt in onCreate once the version is known.
	 */
	String userAgent = "";
	String deviceDescription = "";

	String androidId = "0000000000000000";

	int bootCount = 0;
	/**
	 * The last flag passed in by native code to java_trackEvent; Java-raised events such as ERROR,
	 * ALERT and PUSH_NOTIFICATION reuse it.
	 */
	int trackEventFlag = 0;
	
	/**
	 * True only between the end of onResume and the start of onPause. onBackPressed uses it to
	 * decide whether native code handles the back key.
	 */
	boolean isResumed = false;

	/**
	 * Opened in onCreate, so every preference accessor below needs onCreate to have reached that
	 * point.
	 */
	SharedPreferences prefs = null;

	/**
	 * Holds a code scanned while scanActive was false; getStartupUrl returns it once and clears
	 * it.
	 */
	String unhandledScanUrl = null;

	/**
	 * One client for all javaUrlRequest calls, created at the start of onCreate.
	 */
	OkHttpClient httpClient;

	/**
	 * The submitted text goes to native code at once on the calling thread, while the view removal
	 * is posted to the UI thread.
	 */
	private void removeInputView(boolean submitCurrentText)
	{
		if(keyboardInput != null) {
			logger(logDebug,"removeInputView(submit:" + submitCurrentText + ")");
			if (submitCurrentText) {
				String text = keyboardInput.getText().toString();
				nativeReceivedKeyboardInput(text, true);
			}
			MarblesMain.this.runOnUiThread(new Runnable() {
				public void run() {
					// The field is checked again inside the posted task because a second removal
					// may already have run and cleared it.
					if (keyboardInput != null) {
						keyboardInput.clearFocus();
						keyboardInput.setVisibility(View.GONE);
						// Clearing the field after removing the view is what marks the keyboard
						// session as closed for onPause and onBackPressed.
						rootLayout.removeView(keyboardInput);
						keyboardInput = null;
					}
				}
			});
		}
	}

	/**
	 * NFD splits an accented letter into its base letter plus a combining mark, and the regex then
	 * drops every non-ASCII character. For example, "Crème" becomes "Creme".
	 */
	public static String toAscii(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("[^\\p{ASCII}]", "");
	}

	/**
	 * Keeps digits only, then cuts to max characters. For example, "12-34 56" with max 4 gives
	 * "1234"; input with no digits gives an empty string.
	 */
	public static String truncateDigits(String s, int max)
	{
		String a = s.replaceAll("[^\\d]", "");
		if(a.length() <= max) {
			return a;
		}
		return a.substring(0,max);
	}

	public static String filterEmail(String s)
	{
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll(
			"[^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789~_+@.-]", "");
	}

	/**
	 * Keeps ASCII letters and digits, the listed accented letters, space and the punctuation ' - !
	 * ? / # ( ) ~ _ € ¡ ¿, with no length limit and no normalisation.
	 */
	public static String filterText(String s)
	{
		return s.replaceAll("[^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789èéêëàáâäãùúûüòóôöõøìíîïÈÉÊËÀÁÂÄÃÙÚÛÜÒÓÔÖÕØÌÍÎÏçßñýčďľňšťžășțőűđćÇßÑÝČĎĽŇŠŤŽĂȘȚŐŰĐĆ '\\-\\!\\?\\/#()~_€¡¿]","");
	}

	/**
	 * Same result as truncateDigits(s, 9): for example, "123 456 7890" gives "123456789".
	 */
	public static String filterDigits9(String s)
	{
		String a = s.replaceAll("[^0-9]","");
		if(a.length() <= 9) {
			return a;
		}
		return a.substring(0,9);
	}

	/**
	 * Uses the same set as filterText minus ~ _ and €, then cuts to 20 characters.
	 */
	public static String filterName20(String s)
	{
		String a = s.replaceAll("[^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789èéêëàáâäãùúûüòóôöõøìíîïÈÉÊËÀÁÂÄÃÙÚÛÜÒÓÔÖÕØÌÍÎÏçßñýčďľňšťžășțőűđćÇßÑÝČĎĽŇŠŤŽĂȘȚŐŰĐĆ '\\-\\!\\?\\/#()¡¿]","");
		if(a.length() <= 20) {
			return a;
		}
		return a.substring(0,20);
	}

	public static String filterDigits17(String s)
	{
		return truncateDigits(s,17);
	}

	public static String filterDigits4(String s)
	{
		return truncateDigits(s,4);
	}

	@SuppressLint("DefaultLocale")
	public static String filterHexKey(String s)
	{
		// For example, "AB-cd-XYZ12" keeps "ABcd12" and returns "abcd12"; more than 20 hex digits
		// are cut before lower-casing.
		String a = s.replaceAll("[^0-9a-fA-F]","");
		if(a.length() > 20) {
			a = a.substring(0,20);
		}
		return a.toLowerCase();
	}

	@SuppressLint("DefaultLocale")
	public static String filterAlnumUpper11(String s)
	{
		// For example, "ab c-12" keeps "abc12" and returns "ABC12"; the cut to 11 happens before
		// upper-casing.
		String a = s.replaceAll("[^0-9a-zA-Z]","");
		if(a.length() > 11) {
			a = a.substring(0,11);
		}
		return a.toUpperCase();
	}

	@SuppressLint("DefaultLocale")
	public static String filterCodeUpper13(String s)
	{
		// Letters (including the listed accented ones) and digits only, cut to 13, then
		// upper-cased with the default locale.
		String a = s.replaceAll("[^abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789èéêëàáâäãùúûüòóôöõøìíîïÈÉÊËÀÁÂÄÃÙÚÛÜÒÓÔÖÕØÌÍÎÏçßñýčďľňšťžășțőűđćÇßÑÝČĎĽŇŠŤŽĂȘȚŐŰĐĆ]","");
		if(a.length() > 13) {
			a = a.substring(0,13);
		}
		return a.toUpperCase();
	}

	/**
	 * Builds an exception that Crashlytics can record without throwing it. Its stack is the
	 * caller's current stack with the logging frames removed, optionally topped by a made-up frame
	 * for a native file and line. For example, "game.cpp" and 42 give a first frame printed as
	 * game.cpp.function(game.cpp:42).
	 */
	private static Exception generateException(String fileName, int lineNumber, String msg) {
		// Frames are matched by substring of their printed form, so these methods are skipped in
		// any class, along with the VM frames that Thread.getStackTrace adds.
		String[] skippedFrames = {
			".javaLogger(",
			".logger(",
			".generateException(",
			".getStackTrace(",
			".getThreadStackTrace(",
		};

		Exception e = new RuntimeException(msg);

		StackTraceElement[] eStackTrace = Thread.currentThread().getStackTrace();
		// Copied into a LinkedList because the list from Arrays.asList is fixed-size and would
		// throw on Iterator.remove.
		List<StackTraceElement> filteredStackTrace = new LinkedList<>(Arrays.asList(eStackTrace));
		Iterator<StackTraceElement> it = filteredStackTrace.iterator();
		{
			while (it.hasNext()) {

				StackTraceElement t = it.next();
				for (int i = 0; i < skippedFrames.length; i++) {
					if (t.toString().contains(skippedFrames[i])) {
						it.remove();
						break;
					}
				}
			}
		}

		// logger passes null here, so only javaLogger entries get the synthetic native frame.
		if(fileName != null) {
			filteredStackTrace.add(0, new StackTraceElement(fileName, "function", fileName, lineNumber));
		}

		StackTraceElement[] stacktrace = new StackTraceElement[filteredStackTrace.size()];
		stacktrace = filteredStackTrace.toArray(stacktrace);

		e.setStackTrace(stacktrace);

		// also pass to logcat
		logger(logDebug,"e:" + e);

		// Each frame is logged at info level, which also adds it to the Crashlytics breadcrumb log
		// through logger's else branch.
		int N = 0;
		StackTraceElement[] stackTrace = e.getStackTrace();
		for(StackTraceElement o : stackTrace) {
			MarblesMain.logger(MarblesMain.logInfo,"stack[" + N + "]: " + o);
			N++;
		}
		return e;
	}

	@SuppressWarnings("unused")
	private boolean java_getNetworkAvailable() {
		try {
			ConnectivityManager cm =
				(ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

			return cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected();
		}
		catch(Exception e)
		{
			logger(logAlert,"java_getNetworkAvailable() e:" + e.toString());
		}
		return false;
	}

	@SuppressWarnings("unused")
	private boolean java_getNotificationsEnabled() {
		logger(logDebug,"java_getNotificationsEnabled()");
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
		return notificationManager.areNotificationsEnabled();
	}

	@SuppressWarnings("unused")
	private void java_openNotificationSettings() {
		logger(logDebug,"java_openNotificationSettings()");
		final int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.O) {
			Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
			intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
			startActivity(intent);
		} else {
			Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + getPackageName()));
			startActivity(intent);
		}
	}

	@SuppressWarnings("unused")
	private void java_setEnableAnalytics(boolean a)
	{
		logger(logDebug,"java_setEnableAnalytics() enabled:" + a);

		enableAnalytics = a;
		try {
			firebaseAnalytics.setAnalyticsCollectionEnabled(enableAnalytics);
			if(!enableAnalytics) {
				firebaseAnalytics.resetAnalyticsData();
			}
		} catch (Exception e) {
			logger(logAlert,"java_setEnableAnalytics() e:" + e.toString());
		}
	}

	@SuppressWarnings("unused")
	private void java_setEnableCrashlytics(boolean a)
	{
		logger(logDebug,"java_setEnableCrashlytics() enabled:" + a);

		enableCrashlytics = a;
		try {
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(enableCrashlytics);
			if(enableAnalytics) {
				FirebaseCrashlytics.getInstance().sendUnsentReports();
			} else {
				FirebaseCrashlytics.getInstance().deleteUnsentReports();
			}
		} catch (Exception e) {
			logger(logAlert,"java_setEnableCrashlytics() e:" + e.toString());
		}
	}

	/**
	 * Shorthand that turns off the timing flag and uses the default source name.
	 */
	public static void logger(final int logLevel, final String inputMsg) {
		MarblesMain.logger(logLevel,inputMsg,false);
	}

	private boolean hasGles2Support()
	{
		ActivityManager activityManager =
			(ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

		ConfigurationInfo configurationInfo =
			activityManager.getDeviceConfigurationInfo();

		int supportGlEsVersion = configurationInfo.reqGlEsVersion;
		int versionMajor = (~0xFFFF & supportGlEsVersion) >> 16;
		int versionMinor = supportGlEsVersion & 0xFFFF;

		logger(logInfo,"GLES version " + versionMajor + "." + versionMinor);
		// A reported 0 is treated as supported, so such devices continue with startup.
		if(configurationInfo.reqGlEsVersion == 0) {
			logger(logWarn,"GLES version reported is 0!");
			return true;
		}

		return configurationInfo.reqGlEsVersion >= 0x20000; // 2.0
	}

	/**
	 * Parses the ANDROID_ID hex string into a long. Input is left-padded with 16 zeros and the
	 * last 16 characters are kept. For example, "abc" becomes "0000000000000abc" and gives 2748.
	 * Each 8-digit half is parsed separately, because Long.parseLong would reject a 16-digit value
	 * with the top bit set. Non-hex input gives 0.
	 */
	private long parseAndroidId(String androidIdInput64Bit) {
		long id = 0;

		final String zeroExpand64Bit = "0000000000000000";
		androidIdInput64Bit = zeroExpand64Bit + androidIdInput64Bit;
		String last16Digits = androidIdInput64Bit.substring(
			androidIdInput64Bit.length() - zeroExpand64Bit.length(),
			androidIdInput64Bit.length());

		try {
			long highBits  	= Long.parseLong(last16Digits.substring(0,8),16);
			long lowBits    = Long.parseLong(last16Digits.substring(8,16),16);
			id = (highBits << 32) | lowBits;
		} catch(Exception ignored) {
		}
		return id;
	}

	/**
	 * Runs on the thread started by java_initMediaPlayers. It loads every sound into one
	 * SoundPool, prepares the music player and opens the music descriptors. If anything fails,
	 * both players are dropped and audioLoaded stays false. At the end it replays any music
	 * request made while loading.
	 */
	private synchronized void createMediaPlayers(String[] filesSound, String[] filesMusic) {
		logger(logDebug,"createMediaPlayers()");
		if(musicPlayer != null) {
			logger(logError,"createMediaPlayers() already exist!");
		}

		// At most six sound streams play at once; further play calls compete by priority.
		final int maxStreams = 6;
		try {
			soundPool = new SoundPool(maxStreams, AudioManager.STREAM_MUSIC,0);

			// Arrays are one longer than the file list so that native sound ids can be 1-based,
			// leaving index 0 for the "pause everything" request.
			soundIds = new int[filesSound.length+1];
			streamIds = new int[filesSound.length+1];
			for(int i = 0; i<filesSound.length; i++) {
				logger(logDebug,"createMediaPlayers() i:" + i + ", file:marbles/audio/" + filesSound[i]);
				AssetFileDescriptor descIn = getResources().getAssets().openFd("marbles/audio/"+filesSound[i]);
				// load returns 0 for a sample it cannot load; that slot then makes java_playSound
				// log "unknown soundId".
				soundIds[i+1] = soundPool.load(descIn,1);
				descIn.close();
				if(soundIds[i+1] == 0) {
					logger(logWarn,"createMediaPlayers() soundId == 0, i:" + i + ", file:marbles/audio/"+filesSound[i]);
				}
			}

			// Makes the hardware volume keys adjust the music stream that both players use.
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			musicPlayer = new MediaPlayer();
			musicPlayer.setOnErrorListener(musicErrorListener);
			musicPlayer.setOnPreparedListener(musicPreparedListener);
			for(int i = 0; i<filesMusic.length; i++) {
				AssetFileDescriptor descIn = getResources().getAssets().openFd("marbles/audio/"+filesMusic[i]);
				// Only the first two music files are kept, matching music ids 1 and 2 in
				// java_playMusic.
				if(i == 0) {
					musicDescriptorOne = descIn;
				} else if(i == 1) {
					musicDescriptorTwo = descIn;
				}
			}
			// Set only after everything loaded; java_playSound, java_stopSound, java_playMusic and
			// java_setMusicPaused check it first.
			audioLoaded = true;
		}
		catch (Exception e) {
			logger(logAlert,"createMediaPlayers() Exception:" + e.toString());
			musicPlayer = null;
			soundPool = null;
			audioLoaded = false;
		}
		logger(logDebug,"createMediaPlayers() done");

		// pendingMusicId holds the last track requested before loading finished. audioLoaded is
		// now settled, so java_playMusic either plays it or, after a failure, stores it again.
		if(pendingMusicId != -1) {
			java_playMusic(pendingMusicId);
		}
	}

	/**
	 * Shown only when debugLogging is set. It posts a toast and a notification whose tap opens a
	 * share sheet with a prefilled report containing the message, time and deviceDescription. It
	 * needs a live instance.
	 */
	private static void sendExceptionNotification(final String errorString, final boolean isException) {
		if(debugLogging == false) {
			return;
		}
		logger(logDebug,"exceptionNotification(fatal:" + isException + "): " + errorString);
		final Activity self = instance;
		final Context context = self.getApplicationContext();

		self.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(context,"Exception: " + errorString,Toast.LENGTH_LONG).show();

				Intent emailIntent = new Intent();
				emailIntent.setAction(Intent.ACTION_SEND);
				String msg = "Dear developer,\n" +
						"I received this error message:\n" +
						errorString + "\n" +
						"on " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(new Date()) + "\n" +
						"using this app:\n" +
						instance.deviceDescription + "\n" +
						"It happened when i was doing this: ";
				emailIntent.putExtra(Intent.EXTRA_TEXT, msg);
				emailIntent.setType("text/plain");
				// FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent, so
				// tapping opens the latest report text.
				PendingIntent pending = PendingIntent.getActivity(context, 0, emailIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

				NotificationCompat.Builder notification = new NotificationCompat.Builder(context);

				notification.setAutoCancel(false);
				notification.setDefaults(NotificationCompat.DEFAULT_ALL);
				notification.setWhen(System.currentTimeMillis());
				notification.setSmallIcon(android.R.drawable.ic_dialog_alert);
				notification.setTicker(logTag);
				notification.setContentTitle(logTag + ": Exception");
				notification.setContentText(errorString);
				// Moves the big view style object into the notification object.
				NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
				bigTextStyle.bigText(errorString);
				notification.setStyle(bigTextStyle);
				// setDefaults replaces the earlier DEFAULT_ALL value, leaving only sound and
				// lights.
				notification.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_LIGHTS);
				notification.setContentIntent(pending);

				// Get an instance of the NotificationManager service
				NotificationManager mNotifyMgr =
						(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

				// Build the notification and issues it with notification manager.
				mNotifyMgr.notify(1, notification.build());
			}
		});
	}

	/**
	 * One watcher is shared by every keyboard session; javaRequestKeyboardInput sets its inputMode
	 * before attaching it.
	 */
	private InputTextWatcher textWatcher = new InputTextWatcher();

	/**
	 * After each edit it filters the text in place for the active mode, then reports the partial
	 * text to native code with completed set to false.
	 */
	private class InputTextWatcher implements TextWatcher {
		int inputMode;

		public void onTextChanged(CharSequence s, int start, int before, int count) {
			logger(logDebug,"onTextChanged(s:" + s + ")");
		}

		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			logger(logDebug, "beforeTextChanged(s:" + s + ")");
		}

		/**
		 * When applyInputFilter replaces the text, this callback fires again on the filtered text.
		 * The recursion ends once a pass leaves the text unchanged.
		 */
		public void afterTextChanged(Editable s) {
			logger(logDebug, "afterTextChanged(s:" + s + ")");
			applyInputFilter(inputMode, s);
			logger(logDebug,"filterText() s:" + s + ")");
			nativeReceivedKeyboardInput(s.toString(), false);
		}

	}

	/**
	 * Input modes: 0 free text, 1 13-character upper-case code, 2 e-mail, 3 four digits, 4 hex
	 * key, 5 20-character name, 6 11-character upper-case alphanumeric, 7 nine digits, 8 seventeen
	 * digits. Any other mode leaves the text as typed. For example, mode 3 turns "12a345" into
	 * "1234".
	 */
	public static void applyInputFilter(int inputMode, Editable s) {
		// modifies the Editable in place
		String input = s.toString();
		String filtered = input;
		if(inputMode == 0) {
			filtered = filterText(input);
		} else if(inputMode == 1) {
			filtered = filterCodeUpper13(input);
		} else if(inputMode == 2) {
			filtered = filterEmail(input);
		} else if(inputMode == 3) {
			filtered = filterDigits4(input);
		} else if(inputMode == 4) {
			filtered = filterHexKey(input);
		} else if(inputMode == 5) {
			filtered = filterName20(input);
		} else if(inputMode == 6) {
			filtered = filterAlnumUpper11(input);
		} else if(inputMode == 7) {
			filtered = filterDigits9(input);
		} else if(inputMode == 8) {
			filtered = filterDigits17(input);
		}
		// Replacing only on change avoids an edit, and the nested watcher callback it would
		// trigger, when the filter kept everything.
		if(!input.equals(filtered)) {
			s.replace(0,input.length(),filtered);
		}
	}

	/**
	 * Hidden edit field that submits its text as completed when the back key is released while the
	 * soft keyboard is up.
	 */
	private class KeyboardEditText extends EditText {
		KeyboardEditText(final Context context,final int inputMode) {
			super(context);
		}

		@Override
		public boolean onKeyPreIme(int keyCode, KeyEvent event)
		{
			int action = event.getAction();
			// Only the key-up event submits, so one back press sends the text once rather than
			// twice.
			if(action == KeyEvent.ACTION_UP) { // ONLY on ACTION_UP
				if(keyCode == KeyEvent.KEYCODE_BACK) {
					logger(logDebug,"onKeyPreIme() KeyEvent.KEYCODE_BACK");
					String text = this.getText().toString();
					nativeReceivedKeyboardInput(text, true);
					// Returning true consumes the key here, so the soft keyboard and the activity
					// do not also handle this back press.
					return true;
				}
			}
			return super.onKeyPreIme(keyCode, event);
		}

		@Override
		public boolean onCheckIsTextEditor() { return true; }
	}

	/**
	 * Opens a text-entry session for native code. Any previous field is removed without
	 * submitting, then on the UI thread a 1x1 edit field is built with the initial text and an
	 * input type for the mode. The watcher and a Done handler are attached, the field is added
	 * over the surface, focused, and the soft keyboard is forced open. Both tasks are posted
	 * through runOnUiThread from the same thread, so the old field is removed before the new one
	 * is created.
	 */
	public void javaRequestKeyboardInput(final String inputString,final int inputMode) {
		logger(logDebug,"javaRequestKeyboardInput(initialText:" + inputString + ", mode:" + inputMode + ")");

		removeInputView(false);
		final InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		final Activity context = this;
		MarblesMain.this.runOnUiThread(new Runnable() {
			public void run() {
				keyboardInput = new KeyboardEditText(context,inputMode);
				// The text is set before the watcher is attached, so the initial text is neither
				// filtered nor reported back.
				keyboardInput.setText(inputString);
				// A 1x1 size keeps the field practically invisible over the game while it can
				// still take focus and receive keyboard input.
				FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1,1);
				keyboardInput.setLayoutParams(params);
				keyboardInput.setVisibility(View.VISIBLE);
				// Done becomes the keyboard's action key, and the no-fullscreen and no-extract
				// flags keep the keyboard from replacing the game view with a full-screen editor.
				keyboardInput.setImeOptions(EditorInfo.IME_ACTION_DONE|EditorInfo.IME_FLAG_NO_FULLSCREEN|EditorInfo.IME_FLAG_NO_EXTRACT_UI);
				boolean blockAutofill = true;
				// Mode 2 uses an e-mail keyboard; 3, 7 and 8 use number keyboards, and 7 also
				// allows a sign. Modes 4 and 6 mask their text. Modes 1, 5 and any others use the
				// visible-password text variation, and mode 1 also upper-cases.
				if(inputMode == 0x2) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					blockAutofill = false;
				} else if(inputMode == 0x1) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT|
						InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD|
						InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
				} else if(inputMode == 0x3) {
					keyboardInput.setInputType(
						InputType.TYPE_CLASS_NUMBER|
						InputType.TYPE_NUMBER_FLAG_DECIMAL);
					blockAutofill = false;
				} else if(inputMode == 0x4) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if(inputMode == 0x5) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				} else if(inputMode == 0x6) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
				} else if(inputMode == 0x7) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_NUMBER|
						InputType.TYPE_NUMBER_FLAG_SIGNED|
						InputType.TYPE_NUMBER_FLAG_DECIMAL);
					blockAutofill = false;
				} else if(inputMode == 0x8) {
					keyboardInput.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
				} else {
					keyboardInput.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}

				// opt out of autofill, except for e-mail and numeric fields
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					if(blockAutofill) {
						keyboardInput.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
					}
				}

				// The mode is set before the watcher is attached, so the first filtered edit
				// already uses the new mode.
				textWatcher.inputMode = inputMode;
				keyboardInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
					public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
						// The Done action submits the current text. If the field was already
						// removed it sends an empty string, so native code still gets a completed
						// result.
						if (actionId == EditorInfo.IME_ACTION_DONE) {
							logger(logDebug,"onEditorAction() EditorInfo.IME_ACTION_DONE");
							String text = "";
							if(keyboardInput != null) {
								text = keyboardInput.getText().toString();
							} else {
								logger(logWarn,"onEditorAction() EditorInfo.IME_ACTION_DONE but mTextEdit == null");
							}
							nativeReceivedKeyboardInput(text, true);
							return true;
						}
						return false;
					}
				});
				keyboardInput.addTextChangedListener(textWatcher);
				rootLayout.addView(keyboardInput);
				keyboardInput.bringToFront();
				boolean b = keyboardInput.requestFocus();
				logger(logDebug,"javaRequestKeyboardInput() requestFocus():" + b);
				// SHOW_FORCED opens the keyboard even though focus was requested in code rather
				// than by a touch; the result is only logged.
				b = imm.showSoftInput(keyboardInput,InputMethodManager.SHOW_FORCED);
				logger(logDebug,"javaRequestKeyboardInput() showSoftInput():" + b);
			}
		});
	}

	public void cancelKeyboardInput() {
		// Hides the keyboard using the window token of the input field, else the focused view,
		// else the decor view, so there is always a view to take a token from.
		View v = keyboardInput;
		if(v == null) {
			v = getCurrentFocus();
		}
		if (v == null) {
			v = getWindow().getDecorView();
		}
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		boolean b = imm.hideSoftInputFromWindow(v.getWindowToken(),0);
		logger(logDebug,"cancelKeyboardInput() result:" + b);
	}

	/**
	 * Closes the session without submitting: the keyboard is hidden first, then the field is
	 * removed.
	 */
	public void javaCancelKeyboardInput() {
		logger(logDebug,"javaCancelKeyboardInput()");
		cancelKeyboardInput();
		removeInputView(false);
	}

	/**
	 * Reads inputLength bytes from native code, deflates them and passes the compressed bytes
	 * back. The output buffer has zlib's worst-case size for inputLength bytes, so short or
	 * incompressible input still deflates whole. Returns 0 on success and -1 if native code
	 * supplied or took too few bytes.
	 */
	public int javaDeflate(final int inputLength) {
		logger(logDebug,"javaDeflate(), numBytes:" + inputLength);

		// The array has exactly the requested size; native code fills it before compression.
		final byte[] data = new byte[inputLength];
		int bytesWritten = nativeFillArray(data);
		// Only a count of zero or less fails; a partial fill still compresses the whole array,
		// including its unfilled tail.
		if(bytesWritten <= 0) {
			logger(logWarn,"javaDeflate(numBytes:" + inputLength + ") bytesWritten:" + bytesWritten);
			return -1;
		}

		// For example, 4096 input bytes give 4096 + 1 + 0 + 0 + 13 = 4110 bytes of room.
		final byte[] compressedData = new byte[inputLength + (inputLength >> 12) + (inputLength >> 14) + (inputLength >> 25) + 13];
		// Deflater's default settings produce a zlib stream (header and checksum included) at the
		// default compression level.
		Deflater compresser = new Deflater();
		compresser.setInput(data);
		// finish() is called before deflate, so a single deflate call writes the complete stream
		// including the end marker; end() then frees the native zlib memory.
		compresser.finish();
		final int compressedDataLength = compresser.deflate(compressedData);
		compresser.end();

		logger(logInfo,"javaDeflate(), inputLength:" + inputLength + ", compressedLength:" + compressedDataLength);

		// The copy is trimmed to the compressed length, so native code receives exactly the
		// compressed bytes and can be checked against that count.
		int bytesRead = nativeReadArray(Arrays.copyOfRange(compressedData,0,compressedDataLength));
		if(bytesRead < compressedDataLength) {
			logger(logWarn,"bytesRead < compressedDataLength, bytesRead:" + bytesRead + ", compressedDataLength:" + compressedDataLength);
			return -1;
		}
		return 0;
	}

	public String javaGetPasteboard() {
		// Returns the text of the first clip item only when the clip is described as text/plain;
		// otherwise it returns an empty string.
		logger(logInfo,"javaGetPasteboard()");
		String s = "";
		if (clipboardManager.hasPrimaryClip()) {
			if (clipboardManager.getPrimaryClipDescription().hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				s = clipboardManager.getPrimaryClip().getItemAt(0).getText().toString();
				logger(logInfo,"javaGetPasteboard() found, size:" + s.length());
			}
		}

		return s;
	}

	/**
	 * A missing key gives the default empty string; a null value is also mapped to an empty
	 * string.
	 */
	String javaGetSharedPrefsString(final String key) {
		logger(logDebug,"javaGetSharedPrefsString(), key:'" + key + "'");
		String s = prefs.getString(key,"");
		if(s == null) {
			logger(logWarn,"value == null!, key:'" + key + "'");
			s = "";
		}
		return s;
	}

	int javaGetTiltSensor() {
		// Reports the sensor type that tiltSensorHelper last recorded, or 0 when the last onResume
		// found no usable sensor.
		return hasTiltSensor ? tiltSensorHelper.lastSensorType : 0;
	}

	/**
	 * Reverse of javaDeflate: native code fills compressedDataLength bytes, these are inflated
	 * into one buffer, and the result is handed back. Returns 0 on success and -1 on a short fill,
	 * corrupt data or a short read.
	 */
	public int javaInflate(final int compressedDataLength) {
		logger(logDebug,"javaInflate(), numBytes:" + compressedDataLength);

		byte[] bytes = new byte[compressedDataLength];
		int bytesWritten = nativeFillArray(bytes);
		if(bytesWritten <= 0) {
			logger(logWarn,"javaInflate(" + compressedDataLength + ") bytesWritten:" + bytesWritten);
			return -1;
		}

		// Output room is fixed at twenty times the compressed length; for example, 1000 compressed
		// bytes give a 20000-byte buffer, and one inflate call returns at most that many bytes.
		byte[] deCompressedData = new byte[compressedDataLength*20];
		Inflater decompresser = new Inflater();
		decompresser.setInput(bytes,0,compressedDataLength);
		int deCompressedDataLength;
		try {
			deCompressedDataLength = decompresser.inflate(deCompressedData);
		}
		catch(DataFormatException e) {
			logger(logInfo,"DataFormatException -> " + e.toString());
			decompresser.end();
			return -1;
		}
		decompresser.end();

		logger(logDebug,"inflate, deCompressedDataLength:" + deCompressedDataLength);
		int bytesRead = nativeReadArray(Arrays.copyOfRange(deCompressedData,0,deCompressedDataLength));
		if(bytesRead < deCompressedDataLength) {
			logger(logInfo,"bytesRead < deCompressedDataLength, bytesRead:" + bytesRead + ", deCompressedDataLength:" + deCompressedDataLength);
			return -1;
		}
		return 0;
	}

	/**
	 * Returns the stored effects mute value, or 0 when it was never saved.
	 */
	public int javaLoadPreferenceAudioEffects() {
		logger(logDebug,"javaLoadPreferenceAudioEffects()");
		int mutedEffects = prefs.getInt(mutedEffectsKey,0);
		logger(logDebug,"javaLoadPreferenceAudioEffects() mutedEffects:" + mutedEffects);
		return mutedEffects;
	}

	/**
	 * Returns the stored music mute value, or 0 when it was never saved.
	 */
	public int javaLoadPreferenceAudioMusic() {
		logger(logDebug,"javaLoadPreferenceAudioMusic()");
		int mutedMusic = prefs.getInt(mutedMusicKey,0);
		logger(logDebug,"javaLoadPreferenceAudioMusic() mutedMusic:" + mutedMusic);
		return mutedMusic;
	}

	/**
	 * Entry point for native log lines. It strips the native prefix, takes the first word as
	 * "file:line" for a synthetic stack frame, and then logs under logLock like logger. Unlike
	 * logger, an error-level line does not throw here.
	 */
	public void javaLogger(final int logLevel, String inputMsg, int userCode) {
		if(logLevel <= logAlert) {
			logger(logDebug,"javaLogger(level:" + logLevel + ", msg:'" + inputMsg + "', seconds:" + userCode + ")");
		}

		// strip the native prefix; the rest starts with "file:line"
		String inputMsgShort = inputMsg.substring(25, inputMsg.length()).trim();
		String fileName = null;
		int lineNumber = 0;
		try {
			// For example, "game.cpp:42 load failed" gives fileName "game.cpp" and lineNumber 42.
			// A first word without a colon keeps that word as fileName and leaves lineNumber at 0.
			String s = inputMsgShort.split(" ")[0];
			fileName = s.split(":")[0];
			lineNumber = Integer.parseInt(s.split(":")[1]);
		}
		catch(Exception e) {
			logger(logDebug,"javaLogger() could not parse fileName/lineNumber, e:" + e.toString());
		}

		synchronized (logLock) {
			String separator;
			if(logLevel <= logAlert) {
				logger(logDebug,"javaLogger(inputMsgShort:'" + inputMsgShort + "')");
			}
			if (logLevel <= logInfo) {
				logCounter++;
				logCounter = logCounter % 1000;
				separator = String.format("%03d ", logCounter);
			} else {
				separator = "--- ";
			}

			inputMsg = separator + inputMsg;
			// Logcat output here depends only on debugLogging, whereas logger also prints errors
			// and alerts on ordinary devices.
			if (debugLogging) {
				if (logLevel == logError) {
					Log.e(logTag, inputMsg);
				} else if (logLevel == logAlert) {
					Log.w(logTag, inputMsg);
				} else if (logLevel == logWarn) {
					Log.w(logTag, inputMsg);
				} else if (logLevel == logInfo) {
					Log.i(logTag, inputMsg);
				} else if (logLevel == logDebug) {
					Log.d(logTag, inputMsg);
				}
			}
			// Here both error and alert lines are recorded as exceptions carrying the native frame
			// and sent as ERROR or ALERT events with the native userCode. When debugLogging and
			// crashlyticsDisabled are both set, they fall to the breadcrumb branch below.
			if (logLevel <= logAlert && (!debugLogging || !crashlyticsDisabled)) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log(inputMsg);
				crashlytics.recordException(generateException(fileName, lineNumber, inputMsgShort));
				if (logLevel == logError) {
					java_trackEvent("ERROR", inputMsgShort, trackEventFlag, userCode);
				} else if (logLevel == logAlert) {
					java_trackEvent("ALERT", inputMsgShort, trackEventFlag, userCode);
				}
			} else if(logLevel <= logInfo) {
				FirebaseCrashlytics.getInstance().log(inputMsg);
			}

		}
	}

	/**
	 * commit() writes synchronously, so the data is on disk when this returns; its result is not
	 * checked.
	 */
	public void javaSaveAppData(String s) {
		logger(logDebug,"javaSaveAppData(), appData.length():" + s.length());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(appDataKey,s);
		editor.commit();
	}

	public void javaSaveCustomBrandingId(String s) {
		logger(logDebug,"javaSaveCustomBrandingId(), id:" + s + "'");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(customBrandingIdKey,s);
		editor.commit();
	}

	public void javaSaveLocaleMap(String s) {
		// Logs the map's length, not its contents.
		logger(logDebug,"javaSaveLocaleMap(), s:'" + s.length() + "'");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(localeMapKey,s);
		editor.commit();
	}

	/**
	 * Stores both mute values in one commit and reports true whatever the commit returns.
	 */
	public boolean javaSavePreferenceAudio(int mutedEffects, int mutedMusic) {
		logger(logDebug,"javaSavePreferenceAudio(muted:" + mutedEffects + ", mutedMusic:" + mutedMusic + ")");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(mutedEffectsKey, mutedEffects);
		editor.putInt(mutedMusicKey, mutedMusic);
		editor.commit();
		return true;
	}

	public void javaScanCode(final String label) {
		// Starts a QR-only scan with the given prompt, locked orientation, no beep and a 15-second
		// timeout; the result arrives in onActivityResult.
		logger(logInfo,"javaScanCode() label:" + label);
		barcodeScanner = new IntentIntegrator(this);
		barcodeScanner.setOrientationLocked(true);
		barcodeScanner.setPrompt(label);
		barcodeScanner.setBeepEnabled(false);
		barcodeScanner.setTimeout(15000L);
		barcodeScanner.initiateScan(Arrays.asList("QR_CODE"));
	}

	/**
	 * Unlike the other save methods, this one returns the commit result, so the caller learns
	 * whether the write succeeded.
	 */
	boolean javaSetSharedPrefsString(String key, String s) {
		logger(logInfo,"javaSetSharedPrefsString(), key:'" + key + "', value:'" + s + "'");
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key,s);
		return editor.commit();
	}

	void javaSetUserName(String userName) {
		// Stores the name as a Crashlytics custom key, and only while analytics is enabled.
		logger(logDebug, "javaSetUserName(), userName:'" + userName + "', _enableAnalytics:" + enableAnalytics);
		if(!enableAnalytics) {
			return;
		}
		try {
			FirebaseCrashlytics.getInstance().setCustomKey("userName",userName);
		} catch (Exception e) {
			logger(logAlert,"javaSetUserName() e: " + e.toString());
		}
	}

	void javaSetUserProperty(String key, int value) {
		// Sets the value as a Firebase user property (as a decimal string) and, when the Pushwoosh
		// app id is not empty, also as an integer tag.
		logger(logDebug, "javaSetUserProperty(), key:'" + key + "', value:" + value + ", _enableAnalytics:" + enableAnalytics);
		if(!enableAnalytics) {
			return;
		}
		try {
			firebaseAnalytics.setUserProperty(key, Integer.toString(value));
			if(Pushwoosh.getInstance().getAppId().length() == 0) {
				logger(logWarn, "javaSetUserProperty() pushwoosh not configured");
				return;
			} else {
				Pushwoosh.getInstance().sendTags(Tags.intTag(key,value));
			}
		} catch (Exception e) {
			logger(logAlert,"javaSetUserProperty() e: " + e.toString());
		}
	}

	public void javaStartExternalAction(
		final int actionInput, final String input1,final String input2) {
		logger(logInfo, "javaStartExternalAction() action: " + actionInput + ", query:" + input1);
		if (actionInput == 1) {
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(input1));
				startActivity(i);
			} catch (Exception e) {
				logger(logAlert, "javaStartExternalAction() exception: " + e.toString());
			}
		} else if (actionInput == 2) {
			Intent emailIntent = new Intent();
			emailIntent.setAction(Intent.ACTION_SEND);
			emailIntent.putExtra(Intent.EXTRA_TEXT, input1);
			emailIntent.setType("text/plain");
			try {
				startActivity(emailIntent);
			} catch (Exception e) {
				logger(logAlert, "javaStartExternalAction() exception: " + e.toString());
			}
		} else if (actionInput == 3) {
			MarblesMain.this.runOnUiThread(new Runnable() {
				public void run() {
					ClipData clipData = ClipData.newPlainText("link", input1);
					clipboardManager.setPrimaryClip(clipData);
					Toast.makeText(getApplicationContext(), input2, Toast.LENGTH_LONG).show();
				}
			});
		}
	}

	public void javaUrlRequest(final int requestId, String urlSuffix, String method, String params, String token,
								   final String jsonInput, final boolean returnsBinaryData) {
		logger(logDebug, "javaUrlRequest(" + requestId + ", url:" + urlSuffix + ", method:" + method + ", auth:" + (token == null || token.length() == 0 ? "" : "***") + ", body:" + jsonInput + ")");

		final Request.Builder requestBuilder = new Request.Builder();

		requestBuilder.header("User-Agent", userAgent);

		// The string is used as the complete URL; OkHttp throws on a malformed one.
		requestBuilder.url(urlSuffix);
		// extra headers, passed as json
		if(params.length() != 0) {
			// params must be a JSON object whose keys become header names. For example,
			// {"X-Lang":"nl"} adds X-Lang: nl. Values are turned into text, and header() replaces
			// an earlier header of the same name, so a "User-Agent" key overrides the default.
			try {
				JSONObject json = new JSONObject(params);
				Iterator<String> itr = json.keys();
				while (itr.hasNext()) {
					String key = itr.next();
					String value = json.get(key).toString();
					requestBuilder.header(key, value);
					logger(logDebug, "javaUrlRequest() added header, " + key + ":" + value);
				}
			} catch(Exception e) {
				logger(logWarn, "javaUrlRequest: error adding headers:" + e.toString());
				return;
			}
		}

		if(token.length() != 0) {
			// The whole token is Base64-encoded as the credentials. For example, "a:b" becomes
			// "Basic YTpi".
			final String authHeaderSuffix = "Basic " + Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);
			requestBuilder.header("Authorization", authHeaderSuffix);
		}

		if(method.equals("GET")) {
			requestBuilder.get();
		} else if(method.equals("POST")) {
			final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
			// POST and DELETE send jsonInput as a UTF-8 JSON body; GET sends none.
			requestBuilder.post(RequestBody.create(mediaType, jsonInput));
		} else if(method.equals("DELETE")) {
			final MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
			requestBuilder.delete(RequestBody.create(mediaType, jsonInput));
		} else {
			logger(logWarn, "javaUrlRequest: invalid method:" + method);
			return;
		}
		final Request request = requestBuilder.build();

		// The callbacks run on OkHttp's worker threads, so nativeUrlRequestResult is called off
		// the UI thread.
		httpClient.newCall(request).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				logger(logWarn, "javaUrlRequest: onFailure(): " + call.toString() + ", e:" + e.toString());
				nativeUrlRequestResult(requestId,false, 0, e.toString(),new byte[0]);
			}

			@Override
			public void onResponse(Call call, Response response) {
				logger(logDebug, "javaUrlRequest: onResponse(): call:"
						+ call.toString() + ", response:" + response.toString());

				int responseCode = 0;
				String result = "";
				byte[] resultBytes = new byte[0];

				if(response == null) {
					logger(logWarn, "javaUrlRequest: onResponse(): response == null");
					nativeUrlRequestResult(requestId, false, responseCode, "response == null", resultBytes);
					return;
				}
				responseCode = response.code();
				try {
					if(response.body() == null) {
						logger(logWarn, "javaUrlRequest: onResponse(): response.body() == null");
						nativeUrlRequestResult(requestId, false, responseCode, "response.body() == null", resultBytes);
						return;
					}
					// The body can be read once, so the flag picks either raw bytes or text; the
					// other stays empty.
					if(returnsBinaryData) {
						resultBytes = response.body().bytes();
					} else {
						result = response.body().string();
					}
					response.close();
				} catch (IOException e) {
					logger(logWarn, "javaUrlRequest: onResponse(): IOException:" + e.toString());
					nativeUrlRequestResult(requestId, false, responseCode, "IOException:" + e.toString(), resultBytes);
					return;
				}
				logger(logDebug, "javaUrlRequest: onResponse(): \"" + result + "\", bytes.size():" + resultBytes.length);

				// An empty text body with no bytes counts as failure, so, for example, a 204
				// response is reported as unsuccessful.
				if(result.length() == 0) {
					if(resultBytes.length == 0) {
						logger(logWarn, "javaUrlRequest: responseBody.length() == 0");
						nativeUrlRequestResult(requestId, false, responseCode, "responseBody.length() == 0", resultBytes);
						return;
					}
				}

				if(!returnsBinaryData) {
					// Text responses must parse as a JSON array (when they start with "[") or else
					// as a JSON object; anything else fails even with status 200.
					try {
						if (result.startsWith("[")) {
							new JSONArray(result);
						} else {
							new JSONObject(result);
						}
					} catch (Exception e) {
						logger(logAlert, "javaUrlRequest: JSONException: " + e.toString());
						nativeUrlRequestResult(requestId, false, responseCode, "JSONException: " + e.toString(), resultBytes);
						return;
					}
				}

				/* 200: OK
				 * 201: Created
				 * 202: Accepted */
				final boolean success = (responseCode == 200|| responseCode == 201 || responseCode == 202);
				// Only 200, 201 and 202 count as success. Other codes, such as a 404 with a JSON
				// error body, still deliver the body text with success set to false.
				nativeUrlRequestResult(requestId, success, responseCode, result, resultBytes);
			}
		} );

		logger(logDebug, "sending done");
	}

	@SuppressWarnings("unused")
	public void java_exitApp(int status) {
		logger(logInfo, "java_exitApp() status:" + status);
		finish(); // will invoke onPause() and onDestroy()
	}

	public String java_getDevicePushToken() {
		// Returns "pushToken:'...', hwid:'...'" or one of two error marker strings, so native code
		// always receives a non-null string.
		logger(logDebug, "java_getDevicePushToken()");
		if(Pushwoosh.getInstance().getAppId().length() == 0) {
			logger(logWarn, "java_getDevicePushToken() pushwoosh not configured");
			return "ERROR_PUSHWOOSH_NOT_CONFIGURED";
		}

		String result = null;
		try {
			String pushToken = Pushwoosh.getInstance().getPushToken();
			result = "pushToken:'" + pushToken + "'";
			String hwid = Pushwoosh.getInstance().getHwid();
			result = result + ", hwid:'" + hwid + "'";
		} catch (Exception e) {
			logger(logAlert,"java_getDevicePushToken() e: " + e.toString());
		}
		if(result == null) {
			result = "ERROR_RETRIEVIG PUSHTOKEN + HWID";
		}
		return result;
	}

	/**
	 * The position in this list defines the native sound id: id n plays entry n-1, so id 1 is
	 * BOUNCE and ids 4 to 7 are all COIN_NORMAL. Each duplicate gets its own soundIds and
	 * streamIds slot, so restarting one copy does not stop another. There are 52 entries, and
	 * java_initMediaPlayers requires native code to pass exactly that count.
	 */
	private final String soundFiles[] = {

			"game/BOUNCE.mp3",
			"game/CLAIM_QUEST.mp3",
			"game/CLOCK.mp3",
			"game/COIN_NORMAL.mp3",
			"game/COIN_NORMAL.mp3",
			"game/COIN_NORMAL.mp3",
			"game/COIN_NORMAL.mp3",
			"game/COIN_SAD.mp3",
			"game/COIN_SAD.mp3",
			"game/COIN_SAD.mp3",
			"game/COIN_SAD.mp3",
			"game/ENTER_FINISH.mp3",
			"game/ENTER_HOLE.mp3",
			"game/ENTER_PORTAL.mp3",
			"game/EXITED_START.mp3",
			"game/FINISH.mp3",
			"game/MAKE_FAVORITE.mp3",
			"game/MARBLE_JUMP.mp3",
			"game/MARBLE_MULTIPLY.mp3",
			"game/MARBLE_SHRINK.mp3",
			"game/PURCHASE.mp3",
			"game/TAP_BUTTON.mp3",
			"game/TOUCH_BOOSTER.mp3",
			"game/TOUCH_BUTTON.mp3",

			"gameRace/COUNTDOWN.mp3",
			"gameRace/FINISH_FIRST.mp3",
			"gameRace/FINISH_LANE_SWITCH.mp3",
			"gameRace/FINISH_OTHER.mp3",
			"gameRace/ITEM_BOMB_DROP.mp3",
			"gameRace/ITEM_BOMB.mp3",
			"gameRace/ITEM_EQUIP.mp3",
			"gameRace/ITEM_FREEZE.mp3",
			"gameRace/ITEM_RANDOM.mp3",
			"gameRace/ITEM_STAR.mp3",
			"gameRace/ITEM_TURBO.mp3",
			"gameRace/MARBLE_STAR_SHOVE.mp3",
			"gameRace/PANEL_BOOST.mp3",
			"gameRace/PANEL_SLOW.mp3",
			"gameRace/SWAP_MARBLE.mp3",


			"gameMemo/CORRECT.mp3",
			"gameMemo/INCORRECT.mp3",
			"gameMemo/JOKER.mp3",
			"gameMemo/TAP_BONUS.mp3",
			"gameMemo/TAP_GOLD.mp3",
			"gameMemo/TAP_ITEM0.mp3",
			"gameMemo/TAP_ITEM2.mp3",
			"gameMemo/TAP_ITEM4.mp3",
			"gameMemo/TAP_ITEM5.mp3",
			"gameMemo/TAP_ITEM7.mp3",
			"gameMemo/TAP_ITEM9.mp3",
			"gameMemo/TAP_ITEM11.mp3",
			"gameMemo/TAP_ITEM12.mp3",
	};

	/**
	 * Music id 1 plays the first entry and id 2 the second; java_playMusic treats id 0 as stop.
	 */
	private final String musicFiles[] = {
		"music/music_game_182_jazzloop.mp3",
		"music/music_theme_IntroLoop_softer2.mp3"
	};

	/**
	 * Both counts must match exactly, and the music count must be 2 because only two descriptors
	 * are kept. Loading then runs on a new thread; java_playMusic calls made meanwhile are
	 * deferred through pendingMusicId.
	 */
	public void java_initMediaPlayers(int numSound, int numMusic) {
		if(numSound != soundFiles.length) {
			throw new RuntimeException("java_initMediaPlayers() numSound:" + numSound + " != _filesSound.length:" + soundFiles.length);
		}
		if(numMusic != musicFiles.length || numMusic != 2) {
			throw new RuntimeException("java_initMediaPlayers() numMusic:" + numMusic + " != _filesMusic.length:" + musicFiles.length);
		}

		final Runnable task = new Runnable() {
			public void run() {
				createMediaPlayers(soundFiles, musicFiles);
			}
		};
		(new Thread(task)).start();
	}

	public void java_pickImage(final String label) {
		// Opens a chooser for any image type; onActivityResult recognises the reply by
		// pickImageRequestCode.
		logger(logInfo, "java_pickImage() label:" + label);
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(Intent.createChooser(intent, label), pickImageRequestCode);
	}

	/**
	 * Applied after every play request and on unpause, so a volume set while nothing is playing
	 * still takes effect later.
	 */
	float musicVolume = 1.0f;
	boolean audioLoaded = false;

	/**
	 * -1 means nothing pending. Only the latest request made before loading finished is kept.
	 */
	int pendingMusicId = -1;

	private MediaPlayer.OnErrorListener musicErrorListener = new MediaPlayer.OnErrorListener() {
		public boolean onError(MediaPlayer mp, int what, int extra) {
			logger(logWarn, "java_playMusic() onError(what:" + what + ", extra:" + extra + ")");
			// Returning true marks the error as handled, so MediaPlayer does not go on to report
			// completion.
			return true;
		}
	};
	private MediaPlayer.OnPreparedListener musicPreparedListener = new MediaPlayer.OnPreparedListener() {
		// prepareAsync ends here, where playback starts and is set to loop until the next reset or
		// stop.
		public void onPrepared(MediaPlayer mp) {
			logger(logDebug, "java_playMusic() onPrepared()");
			mp.start();
			mp.setLooping(true);
		}
	};

	/**
	 * Id 0 stops playback; 1 and 2 reset the player, load the matching descriptor and prepare it
	 * asynchronously. Before audio has loaded, the id is saved and replayed by createMediaPlayers.
	 */
	public void java_playMusic(int musicId) {
		logger(logDebug, "java_playMusic(musicId:" + musicId + ") _volumeMusic:" + musicVolume);
		if(!audioLoaded) {
			logger(logWarn, "java_playMusic() audioLoaded = false");
			// defer play-until-loaded
			pendingMusicId = musicId;
			return;
		}
		pendingMusicId = -1;

		if(musicPlayer == null) {
			logger(logWarn, "java_playMusic() musicPlayer was null!");
			return;
		}

		if(musicId == 0) {
			musicPlayer.stop();
		} else if(musicId == 1) {
			try {
				// reset() returns the player to its idle state, the only state in which
				// setDataSource is allowed, whatever was playing before.
				musicPlayer.reset();
				musicPlayer.setDataSource(musicDescriptorOne.getFileDescriptor(), musicDescriptorOne.getStartOffset(), musicDescriptorOne.getLength());
				musicPlayer.prepareAsync();
			} catch(Exception e) {
				logger(logWarn, "java_playMusic() could not play music(" + musicId + "), e:" + e.toString());
			}
		} else if(musicId == 2) {
			try {
				musicPlayer.reset();
				musicPlayer.setDataSource(musicDescriptorTwo.getFileDescriptor(), musicDescriptorTwo.getStartOffset(), musicDescriptorTwo.getLength());
				musicPlayer.prepareAsync();
			} catch(Exception e) {
				logger(logWarn, "java_playMusic() could not play music(" + musicId + "), e:" + e.toString());
			}
		} else {
			logger(logError, "java_playMusic() unknown musicId:" + musicId);
		}
		// Volume is applied even after stop or an unknown id, so the player always carries the
		// latest musicVolume.
		musicPlayer.setVolume(musicVolume, musicVolume);
	}

	/**
	 * Plays sample soundId on a new thread so SoundPool calls do not block the caller. Id 0 pauses
	 * all active streams. Starting an id that is already playing first stops its earlier stream,
	 * so each id has at most one stream tracked at a time.
	 */
	public void java_playSound(final int soundId, final boolean loop) {
		logger(logDebug, "java_playSound(soundId:" + soundId + ") loop:" + loop);
		if(!audioLoaded) {
			logger(logWarn, "java_playSound() audioLoaded = false");
			return;
		}
		if(soundPool == null) {
			logger(logWarn, "java_playSound() soundPlayer == null");
			return;
		}

		final Runnable task = new Runnable() {
			public void run() {
				int streamId = -1;
				if(soundId == 0) {
					soundPool.autoPause();
				} else if(soundIds[soundId] == 0) {
					logger(logAlert, "unknown soundId:" + soundId);
				} else synchronized(streamIds) {
					if (streamIds[soundId] != 0) { // currently playing
						soundPool.stop(streamIds[soundId]);
						streamIds[soundId] = 0;
					}
					float r = 0.25f;
					// Both channels play at 0.25 volume with priority 1 and normal rate; a loop
					// value of -1 repeats until stopped.
					streamId = soundPool.play(soundIds[soundId], r, r, 1, loop ? -1 : 0, 1.0f);
					streamIds[soundId] = streamId;
				}
				// play returns 0 when no stream could be started, for example when all six stream
				// slots are busy with higher-priority sounds.
				if(streamId == 0) {
					logger(logWarn, "java_playSound() streamId 0!, soundId:" + soundId + ", player:" + soundIds[soundId]);
				}
			}
		};
		(new Thread(task)).start();
	}

	@SuppressWarnings("unused")
	public void java_saveUserToken(String userToken) {
		logger(logDebug, "java_saveUserToken() userToken:" + (userToken == null || userToken.length() == 0 ? "" : "***"));

		BackupManager backupManager = new BackupManager(this);
		backupManager.dataChanged();

	}

	public void java_setFirebaseUserId(String firebaseUserId) {
		// The same id goes to both analytics and Crashlytics; a failure in either is only logged.
		logger(logDebug, "java_setFirebaseUserId() userId:" + firebaseUserId);
		try {
			firebaseAnalytics.setUserId(firebaseUserId);
			FirebaseCrashlytics.getInstance().setUserId(firebaseUserId);
		} catch (Exception e) {
			logger(logAlert,"java_setFirebaseUserId() e: " + e.toString());
		}
	}

	public void java_setMusicPaused(final boolean paused) {
		// Pauses or resumes the single music player and reapplies the volume on resume; errors
		// from calling these in the wrong player state are caught and logged.
		if(!audioLoaded) {
			logger(logWarn, "java_setMusicPaused() audioLoaded = false");
			return;
		}
		logger(logDebug, "java_setMusicPaused(paused:" + paused + "), musicPlayer.isPlaying():" + musicPlayer.isPlaying());
		try {
			AudioManager manager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
			// This is the stream's maximum volume, not its current level, and it is only logged.
			int actualVolume = manager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
			logger(logDebug, "java_setMusicPaused(), streamVolume:" + actualVolume);

			if(paused) {
				musicPlayer.pause();
			} else {
				musicPlayer.start();
				musicPlayer.setVolume(musicVolume, musicVolume);
			}
		}
		catch(Exception e) {
			logger(logWarn, "java_setMusicPaused(" + paused + "), e:" + e.toString());
		}
	}

	public void java_setMusicVolume(final float volumeMusic) {
		// The value is stored even when the player does not exist yet, and java_playMusic applies
		// it later.
		logger(logDebug
			,"java_setMusicVolume() volume:" + volumeMusic + ", _volumeMusic:" + musicVolume
			+ "musicPlayer!=null:" + (musicPlayer!=null)
		);
		musicVolume = volumeMusic;
 		if(musicPlayer != null) {
			musicPlayer.setVolume(volumeMusic, volumeMusic);
		}
	}

	public void java_setPushwooshEnabled(boolean enabled) {
		// Registers or unregisters for push messages. An empty Pushwoosh app id counts as not
		// configured and returns at once; the outcome arrives later in the callbacks and is only
		// logged.
		logger(logInfo, "java_setPushwooshEnabled() enable:" + enabled);

		try {
			if (Pushwoosh.getInstance().getAppId().length() == 0) {
				logger(logWarn, "java_setPushwooshEnabled() pushwoosh not configured");
				return;
			}

			if(enabled) {
				Pushwoosh.getInstance().registerForPushNotifications(result -> {
					if (result.isSuccess()) {
						logger(logInfo, "Pushwoosh.registerForPushNotifications() success, data: " + result.getData());
					} else {
						logger(logWarn, "Pushwoosh.registerForPushNotifications() failed, e:" + result.getException().getMessage());
					}
				});
			} else {
				Pushwoosh.getInstance().unregisterForPushNotifications(result -> {
					if (result.isSuccess()) {
						logger(logInfo, "Pushwoosh.unregisterForPushNotifications() success, data: " + result.getData());
					} else {
						logger(logWarn, "Pushwoosh.unregisterForPushNotifications() failed, e:" + result.getException().getMessage());
					}
				});
			}
		} catch (Exception e) {
			logger(logAlert,"java_setPushwooshEnabled() e: " + e.toString());
		}
	}

	@SuppressWarnings("unused")
	public void java_setPushwooshUserId(String userId) {
		logger(logDebug, "java_setPushwooshUserId() userId:" + userId);
		if(Pushwoosh.getInstance().getAppId().length() == 0) {
			logger(logWarn, "java_setPushwooshUserId() pushwoosh not configured");
			return;
		}

		try {
			Pushwoosh.getInstance().setUserId(userId);
		} catch (Exception e) {
			logger(logAlert,"java_setPushwooshUserId() e: " + e.toString());
		}
	}

	/**
	 * Moves startWebView to the UI thread, where the WebView and its views must be created.
	 */
	public void java_showWebView(final String closeLabel,final String baseUrl, final String path, final String htmlData, final String userToken, final String siteToken,final String auth) {
		MarblesMain.this.runOnUiThread(new Runnable() {
			public void run() {
				startWebView(closeLabel,baseUrl,path,htmlData,userToken,siteToken,auth);
			}
		});
	}

	/**
	 * Stops the tracked stream for soundId on a new thread, or pauses every stream for id 0, using
	 * the same checks and locking as java_playSound.
	 */
	public void java_stopSound(final int soundId) {
		logger(logDebug, "java_stopSound(soundId:" + soundId + ")");
		if(!audioLoaded) {
			logger(logWarn, "java_stopSound() audioLoaded = false");
			return;
		}
		if(soundPool == null) {
			logger(logWarn, "java_stopSound() soundPlayer == null");
			return;
		}

		final Runnable task = new Runnable() {
			public void run() {
				if(soundId == 0) {
					soundPool.autoPause();
				} else if(soundIds[soundId] == 0) {
					logger(logAlert, "unknown soundId:" + soundId);
				} else synchronized(streamIds) {
					if (streamIds[soundId] != 0) { // currently playing
						soundPool.stop(streamIds[soundId]);
						streamIds[soundId] = 0;
					}
				}
			}
		};
		(new Thread(task)).start();
	}

	@SuppressWarnings("unused")
	public void java_suspendApp()
	{
		logger(logInfo,"java_suspendApp()");
		boolean moved = moveTaskToBack(true); // move app to background
		logger(logInfo,"onBackPressed() moveTaskToBack, moved:" + moved);
	}

	/**
	 * Reports an analytics event for native code or for the logger. Events are dropped when
	 * debugLogging and crashlyticsDisabled are both set. ALERT and ERROR events also trigger
	 * exception notifications, whether analytics is enabled or not.
	 */
	public void java_trackEvent(final String track, final String data, int flag, int userCode) {
		if((debugLogging && crashlyticsDisabled)) {
			return;
		}
		if(enableAnalytics) {
			if (track == null) {
				logger(logWarn, "track == null");
				return;
			}
			if (data == null) {
				logger(logWarn, "data == null");
				return;
			}

			trackEventFlag = flag;
			// Strings of up to 32 characters are shown whole in the log; a 40-character string is
			// shown as its first 30 characters plus "..".
			String src = data.length() > 32 ? data.substring(0,30) + ".." : data;
			logger(logInfo, "java_trackEvent(" + track + ", data[" + data.length() + "]:'" + src + "')");

			String sendData = data;
			// The event parameter is capped at 100 characters: a 150-character value is sent as
			// its first 99 characters plus "~".
			if (sendData.length() > 100) {
				logger(logWarn, "java_trackEvent() data[" + data.length() + "] string too long!");
				sendData = sendData.substring(0, 99) + "~";
			}

			if (firebaseAnalytics != null) {
				Bundle paramBundle = new Bundle();
				// An empty data string sends the event with no parameters at all.
				if (!sendData.equals("")) {
					paramBundle.putString("data", sendData);
				}
				firebaseAnalytics.logEvent(track, paramBundle);
			} else {
				logger(logWarn, "java_trackEvent() mFirebaseAnalytics == null");
			}
		}

		// show exception notification (debug devices only)
		if(track.equals("ALERT")) {
			sendExceptionNotification(data, false);
		}

		if(track.equals("ERROR")) {
			sendExceptionNotification(data, true);
		}
	}

	public void java_trackEventPushwoosh(String event, String key, String value) {
		if(Pushwoosh.getInstance().getAppId().length() == 0) {
			logger(logWarn, "java_trackEventPushwoosh() pushwoosh not configured");
			return;
		}

		if(!enableAnalytics) {
			return;
		}
		try {
			if(key.length() == 0) {
				InAppManager.getInstance().postEvent(event);
			} else {
				TagsBundle attributes = new TagsBundle.Builder()
					.putString(key, value)
					.build();
				InAppManager.getInstance().postEvent(event, attributes);
			}
		} catch (Exception e) {
			logger(logAlert,"java_trackEventPushwoosh() e: " + e.toString());
		}
	}

	/**
	 * Converts the display rotation into an ActivityInfo orientation constant. It first works out
	 * whether the display's natural orientation is portrait (tall at 0 or 180 degrees, wide at 90
	 * or 270) and maps the rotation accordingly. For example, a display that is wide in its
	 * natural orientation reads ROTATION_90 as portrait.
	 */
	private int getScreenRotation() {
		int screenRotation = -1;
		int rotation = getWindowManager().getDefaultDisplay().getRotation();

		DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		int width = displayMetrics.widthPixels;
		int height = displayMetrics.heightPixels;

		// Is the device a phone (width < height), or a tablet (width > height)?
		if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && height > width) ||
			((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && width > height)) {
			switch (rotation) {
				case Surface.ROTATION_0:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_90:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_180:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				case Surface.ROTATION_270:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				default:
					logger(logAlert,"Unknown screen orientation. Defaulting to " +
						"portrait.");
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
			}
		} else {
			switch (rotation) {
				case Surface.ROTATION_0:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
				case Surface.ROTATION_90:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
					break;
				case Surface.ROTATION_180:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
					break;
				case Surface.ROTATION_270:
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
					break;
				default:
					logger(logAlert,"Unknown screen orientation. Defaulting to " +
						"landscape.");
					screenRotation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
					break;
			}
		}
		return(screenRotation);
	}

	/**
	 * Returns one pending deep link for onStart or onResume, and consumes each source so the next
	 * call does not repeat it. A stashed scan wins outright. Otherwise an ACTION_VIEW URI is
	 * decoded and a link in a push payload replaces it. The result has "%7E" turned into "~", and
	 * it is an empty string when nothing is pending.
	 */
	private String getStartupUrl() {
		String startupUrl = "";

		if(unhandledScanUrl != null) {
			logger(logInfo, "getStartupUrl(), unhandledScanUrl:" + unhandledScanUrl);
			startupUrl = unhandledScanUrl;
			unhandledScanUrl = null;
			return startupUrl;
		}

		Intent intent = getIntent();
		if (Intent.ACTION_VIEW.equals(intent.getAction())) {
			Uri uri = intent.getData();
			logger(logInfo, "Intent.ACTION_VIEW, uri:" + uri.toString());
			try {
				// URLDecoder also turns "+" into a space, so a literal plus sign in the link must
				// arrive as %2B.
				startupUrl = URLDecoder.decode(uri.toString(), "UTF8");
			} catch(Exception e) {
				logger(logWarn, "getIntent URLDecoder exception:" + e);
			}
			// Clearing the action means a later onStart or onResume with the same intent does not
			// replay the link.
			getIntent().setAction("");
		} else {
			logger(logInfo, "intent not ACTION_VIEW, " + intent.toString());
		}

		Bundle bundle = intent.getExtras();
		if (null != bundle) {
			logger(logInfo, "intent.getExtras():" + bundle.toString());
			for (String key : bundle.keySet()) {
				logger(logInfo, "intent.getExtras(), " + key + ": " + bundle.get(key));

				if (key.equals("PUSH_RECEIVE_EVENT")) {
					// Received push notification
					try {
						JSONObject payload = new JSONObject(bundle.getString(key));

						String link = "";
						if(payload.has("userdata") &&
							payload.getJSONObject("userdata").has("deeplink")
						) {
							link = payload.getJSONObject("userdata").getString("deeplink");
						}
						String title = payload.has("header") ? payload.getString("header") : "";
						String message = payload.has("title") ? payload.getString("title") : "";
						if(payload.has("l")) {
							if(link.length() == 0) {
								link = payload.getString("l");
							} else {
								logger(logInfo, "parsed link:" + link);
								logger(logInfo, "parsed l:" + payload.getString("l"));
								logger(logAlert, "jsonObject.l but link already set from userdata.deeplink");
							}
						}
						// format msg default
						JSONObject finalPayload = new JSONObject();
						finalPayload.put("title", title);
						finalPayload.put("body", message);
						finalPayload.put("link",link);
						String s = finalPayload.toString();
						logger(logInfo, "eventString:" + s);
						java_trackEvent("PUSH_NOTIFICATION", s, trackEventFlag, 0);
						if(!link.equals("")) {
							startupUrl = link;
						}
					} catch (Exception e) {
						logger(logWarn, "intent.getExtras() push, failed parsing:" + e.toString());
						// If the payload cannot be parsed, the raw extra is tracked instead and no
						// link is taken from it.
						java_trackEvent("PUSH_NOTIFICATION", bundle.get(key).toString(), trackEventFlag, 0);
					}
					// Removing the extra keeps a later call from tracking the same push again.
					intent.removeExtra(key);
				}
			}
		} else {
			logger(logDebug, "intent.getExtras():" + bundle);
		}
		startupUrl = startupUrl.replace("%7E", "~");
		return startupUrl;

	}

	/**
	 * After every layout pass, the listener compares the display height with the bottom of the
	 * visible window frame and uses the difference, which grows when the soft keyboard covers the
	 * screen, as v's bottom padding. For example, a height of 1080 with a frame bottom of 700
	 * gives 380 pixels of padding.
	 */
	public ViewTreeObserver.OnGlobalLayoutListener addWebViewPaddingListener(final View v) {
		final View decorView = getWindow().getDecorView();
		final ViewTreeObserver observer = decorView.getViewTreeObserver();

		ViewTreeObserver.OnGlobalLayoutListener lis = new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				DisplayMetrics dm = getResources().getDisplayMetrics();

				Rect r = new Rect();
				decorView.getWindowVisibleDisplayFrame(r);
				int heightDiff = dm.heightPixels - r.bottom;

				logger(logDebug,"onGlobalLayout() " + v.getPaddingBottom() + ", " + heightDiff);
				// The padding is set only when it changed, because setPadding triggers another
				// layout pass, which would call this listener again.
				if (v.getPaddingBottom() != heightDiff) {
					v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), heightDiff);
				}
			}
		};

		// NOTE listener must be unregistered: removeLayoutListener
		observer.addOnGlobalLayoutListener(lis);

		return lis;
	}

	/**
	 * Object exposed to the page's JavaScript as marbles_and. Its methods run on a WebView
	 * background thread, not the UI thread. The tokens are handed only to pages on the base
	 * origin, and the three flags are read once by closeWebView.
	 */
	public class WebAppBridge {
		String userToken = "";
		String siteToken = "";
		String baseUrl = "";
		boolean accountCompleted = false;
		boolean raffleSubmitted = false;
		boolean pollSubmitted = false;
		/**
		 * Written on the UI thread by onPageStarted and read on the JavaScript thread, so it is
		 * volatile.
		 */
		volatile String pageUrl = null;

		WebAppBridge(Context context) {}

		/**
		 * True when the current page has the same scheme, host (case-insensitive) and port as
		 * baseUrl. With no baseUrl only an inline data: page qualifies. A base URL without a port
		 * against a page with an explicit :443 compares -1 with 443 and fails.
		 */
		private boolean isBaseOrigin() {
			final String url = pageUrl;
			if(url == null) {
				return false;
			}
			if(baseUrl == null || baseUrl.isEmpty()) {
				return url.startsWith("data:");
			}
			final Uri page = Uri.parse(url);
			final Uri base = Uri.parse(baseUrl);
			return base.getScheme() != null && base.getScheme().equalsIgnoreCase(page.getScheme())
				&& base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
				&& base.getPort() == page.getPort();
		}

		@JavascriptInterface
		public String getSiteToken() {
			logger(logDebug,"WebAppInterface::getSiteToken() siteToken:" + (siteToken == null || siteToken.length() == 0 ? "" : "***"));
			if(!isBaseOrigin()) {
				logger(logWarn,"WebAppInterface::getSiteToken() page not on base origin");
				return "";
			}
			return siteToken;
		}

		@JavascriptInterface
		public String getUserToken() {
			logger(logDebug,"WebAppInterface::getUserToken() userToken:" + (userToken == null || userToken.length() == 0 ? "" : "***"));
			if(!isBaseOrigin()) {
				logger(logWarn,"WebAppInterface::getUserToken() page not on base origin");
				return "";
			}
			return userToken;
		}

		@JavascriptInterface
		public void completedAccount() {
			logger(logInfo,"WebAppInterface::completedAccount()");
			accountCompleted = true;
		}

		@JavascriptInterface
		public void submittedRaffleTicket() {
			logger(logInfo,"WebAppInterface::submittedRaffleTicket()");
			raffleSubmitted = true;
		}

		@JavascriptInterface
		public void submittedTvPoll() {
			logger(logInfo,"WebAppInterface::submittedTvPoll()");
			pollSubmitted = true;
		}

		@JavascriptInterface
		public void openUrl(String urlParam) {
			logger(logInfo,"WebAppInterface::openUrl(urlParam:" + urlParam + ")");
			if(!isBaseOrigin()) {
				logger(logWarn,"WebAppInterface::openUrl() page not on base origin");
				return;
			}
			try {
				String u = urlParam.contains("@") || urlParam.startsWith("https://") || urlParam.startsWith("http://") ? urlParam : baseUrl + urlParam;
				logger(logInfo, "openUrl() u:" + u);
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(u)));
			} catch (Exception e) {
				logger(logAlert,"startActivity() exception: " + e.toString());
			}
		}

		@JavascriptInterface
		public void onFinish(final String message) {
			logger(logInfo,"WebAppInterface::onFinish(msg:" + message + ")");
			MarblesMain.this.runOnUiThread(new Runnable() {
				public void run() {
					closeWebView(2,message);
				}
			});
		}
	}

	/**
	 * Must be given the same listener object that addWebViewPaddingListener returned, or nothing
	 * is removed.
	 */
	public void removeLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
		final View decorView = getWindow().getDecorView();
		final ViewTreeObserver observer = decorView.getViewTreeObserver();
		observer.removeOnGlobalLayoutListener(listener);
	}

	@SuppressWarnings("unused")
	public void startWebView(String closeLabel,String baseUrl,String path,String internalHtml, String userToken,String siteToken,String auth)
	{
		logger(logInfo, "startWebView(), baseUrl:" + baseUrl + ", path:" + path+ ", closeLabel:" + closeLabel);

		if(webView != null) {
			logger(logWarn, "startWebView() but _webView already set!");
			return;
		}

		webViewGroup = new FrameLayout(this);
		webViewGroup.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT)
		);

		webView = new WebView(this);
		if(debugLogging) {
			// This setting is process-wide, so it covers every WebView created afterwards.
			WebView.setWebContentsDebuggingEnabled(true);
		}
		webView.getSettings().setDomStorageEnabled(true);
		webView.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT)
		);
		webView.getSettings().setJavaScriptEnabled(true);
		// This local shadows the userAgent field and is only logged; the WebView keeps its own
		// default agent.
		String userAgent = webView.getSettings().getUserAgentString();
		logger(logInfo, "startWebView() userAgent:" + userAgent);

		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onLoadResource(WebView view, String url) {
				logger(logDebug,"onLoadResource() url:" + url);
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				logger(logInfo,"onPageFinished() url:" + url);
			}

			@Override
			public void onPageStarted (WebView view, String url, Bitmap favicon) {
				logger(logDebug, "onPageStarted() url:" + url);
				// The origin checks follow the page now loading, so a navigation away from the
				// base origin cuts off token access from its start.
				if(webAppBridge != null) {
					webAppBridge.pageUrl = url;
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// An offline error is logged as a warning, which, unlike an alert, is not recorded
				// as a Crashlytics exception.
				if(description.equals("net::ERR_INTERNET_DISCONNECTED")) {
					logger(logWarn,"onError(" + errorCode + ") description:" + description + ", failingUrl:" + failingUrl);
				} else {
					logger(logAlert,"onError(" + errorCode + ") description:" + description + ", failingUrl:" + failingUrl);
				}
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, final String host, final String realm) {
				logger(logInfo,"onReceivedHttpAuthRequest(), host:" + host + ", realm:" + realm + ", auth:" + (auth == null || auth.length() == 0 ? "" : "***"));
				// auth is split at its first colon only, so the password may contain colons:
				// "user:pa:ss" gives "user" and "pa:ss".
				if(auth.length() == 0) {
					handler.cancel();
				} else {
					// auth is "user:password"
					handler.proceed(auth.split(":", 2)[0], auth.split(":", 2)[1]);
				}
			}

			@Override
			public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
				logger(logInfo, "onHttpError() reason:" + errorResponse.getReasonPhrase());
				for (Map.Entry<String, String> entry : request.getRequestHeaders().entrySet()) {
					logger(logInfo, "getRequestHeaders(): " + entry.getKey() + ": " + entry.getValue());
				}
				for (Map.Entry<String, String> entry : errorResponse.getResponseHeaders().entrySet()) {
					logger(logInfo, "getResponseHeaders(): " + entry.getKey() + ": " + entry.getValue());
				}

				// A failed favicon request returns before the alert, so it is not reported.
				if(request.getUrl().toString().contains("favicon")) {
					logger(logInfo, "onHttpError() ignoring failed favicon load");
					return;
				}
				logger(logAlert, "onHttpError(" + errorResponse.getStatusCode() + "):  url:" + request.getUrl());
			}
		});
		webAppBridge = new WebAppBridge(this);
		webAppBridge.userToken = userToken;
		webAppBridge.siteToken = siteToken;
		webAppBridge.baseUrl = baseUrl;
		// The page calls these methods as marbles_and.<name>().
		webView.addJavascriptInterface(webAppBridge, "marbles_and");
		webViewGroup.addView(webView);
		if(!baseUrl.isEmpty()) {
			webView.loadUrl(baseUrl + path);
		} else {
			// Base64 content with the "base64" encoding argument keeps characters such as # and %
			// in the raw HTML from being read as URL syntax.
			final String base64 = Base64.encodeToString(internalHtml.getBytes(), Base64.NO_PADDING);
			webView.loadData(base64, "text/html", "base64");
		}
		rootLayout.addView(webViewGroup);
		webView.bringToFront();

		// resize only while webView is open
		webViewLayoutListener = addWebViewPaddingListener(webViewGroup);

		webViewCloseButton = new Button(this);
		webViewCloseButton.setText(closeLabel);
		webViewCloseButton.setGravity(Gravity.CENTER);
		// Converts 15 dp to pixels with rounding: a density of 2.0 gives 30, and 2.625 gives 39.
		int paddingPx = (int) (15 * getResources().getDisplayMetrics().density + 0.5f);
		webViewCloseButton.setPadding(paddingPx,paddingPx,paddingPx,paddingPx);
		webViewCloseButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				logger(logInfo, "_webViewCloseBtn.onClick()");
				closeWebView(1,"");
			}
		});

		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.WRAP_CONTENT,
			ViewGroup.LayoutParams.WRAP_CONTENT
		);
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		rootLayout.addView(webViewCloseButton, params);
		logger(logInfo, "startWebView() done");
	}

	/**
	 * Tears down whatever parts of the overlay exist, then always reports to native code. The
	 * bridge flags are read before the bridge is dropped. Priority is raffle, then account, then
	 * poll, so account plus poll reports completedAccount; none reports
	 * {"submittedRaffleTicket":false}. A call with nothing open only logs warnings and still
	 * reports.
	 */
	public void closeWebView(int state,final String message)
	{
		logger(logInfo, "closeWebView() code: " + state + ", result:'" + message + "'");
	 	boolean hasSubmittedRaffleTicket = false;
		boolean hasCompletedAccount = false;
		boolean hasSubmittedTvPoll = false;
		if(webView != null) {
			webView.clearFocus();
			webView.setVisibility(View.GONE);
			// The WebView is detached from its parent before destroy(), so it is no longer
			// attached to any window when it is destroyed.
			webViewGroup.removeView(webView);
			webView.onPause();
			webView.removeAllViews();
			webView.destroyDrawingCache();
			webView.destroy();
			webView = null;
			hasSubmittedRaffleTicket = webAppBridge.raffleSubmitted;
			hasCompletedAccount = webAppBridge.accountCompleted;
			hasSubmittedTvPoll = webAppBridge.pollSubmitted;
			webAppBridge =  null;
		} else {
			logger(logWarn, "closeWebView() but _webView==null");
		}
		if(webViewGroup != null) {
			webViewGroup.clearFocus();
			webViewGroup.setVisibility(View.GONE);
			rootLayout.removeView(webViewGroup);
			webViewGroup = null;
		} else {
			logger(logWarn, "closeWebView() but _webViewGroup==null");
		}
		if(webViewCloseButton != null) {
			webViewCloseButton.clearFocus();
			webViewCloseButton.setVisibility(View.GONE);
			rootLayout.removeView(webViewCloseButton);
			webViewCloseButton = null;
		} else {
			logger(logWarn, "closeWebView() but _webViewCloseBtn==null");
		}
		if(webViewLayoutListener != null) {
			// Removing the padding listener here ends the keyboard padding, which stays active
			// only while the overlay is open.
			removeLayoutListener(webViewLayoutListener);
			webViewLayoutListener = null;
		}
		String resultMessage = "";
		 logger(logInfo, "closeWebView() hasCompletedAccount:" + hasCompletedAccount +
			 ", hasSubmittedRaffleTicket: " + hasSubmittedRaffleTicket +
			 ", hasSubmittedTvPoll: " + hasSubmittedTvPoll
		);
		if(hasSubmittedRaffleTicket) {
			resultMessage = "{\"submittedRaffleTicket\":true}";
		} else if(hasCompletedAccount) {
			resultMessage = "{\"completedAccount\":true}";
		} else if(hasSubmittedTvPoll) {
			resultMessage = "{\"submittedTvPoll\":true}";
		} else {
			resultMessage = "{\"submittedRaffleTicket\":false}";
		}
		nativeWebViewResult(state, resultMessage);
		logger(logInfo, "closeWebView() done");
	}

	/**
	 * A scan with a code is passed straight to native code while scanActive is set; otherwise it
	 * is kept for getStartupUrl. A cancelled scan sends result code 3, and only while active. A
	 * picked image goes to native code as PNG bytes; a cancelled pick or one that does not decode
	 * sends nothing.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		logger(logInfo, "onActivityResult() requestCode:" + requestCode + ", resultCode:" + resultCode + ", intent:" + data);
		if (requestCode == pickImageRequestCode) {
			Bitmap image = null;
			if (resultCode == RESULT_OK && data != null && data.getData() != null) {
				// try-with-resources closes the content stream even if decoding throws.
				try (InputStream in = getContentResolver().openInputStream(data.getData())) {
					image = BitmapFactory.decodeStream(in);
				} catch (Exception e) {
					logger(logWarn, "onActivityResult() could not open picked image, e:" + e.toString());
				}
			}
			if (image == null) {
				logger(logWarn, "onActivityResult() no image picked, resultCode:" + resultCode);
			} else {
				ByteArrayOutputStream png = new ByteArrayOutputStream();
				// The quality value is ignored for PNG, which is lossless.
				image.compress(Bitmap.CompressFormat.PNG, 100, png);
				nativeSetUserImage(png.toByteArray());
			}
		}
		if (data != null) {
			// Every result that carries data, the image pick included, is offered to the scan
			// parser, which returns null unless the request code is its own.
			IntentResult scanInfo = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
			logger(logInfo, "onActivityResult() IntentResult:" + scanInfo);
			if(scanInfo != null) {
				String barcode = scanInfo.getContents();
				if (barcode == null) {
					logger(logWarn, "onActivityResult() IntentResult scannedCode is null");
					if(scanActive) {
						nativeReceivedScanCode(3,"");
					}
				} else {
					logger(logDebug, "onActivityResult() scannedCode[" + barcode.length() + "]:'" + barcode + "'");
					if(scanActive) {
						nativeReceivedScanCode(0,barcode);
					} else {
						unhandledScanUrl = barcode;
					}
				}
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onAttachedToWindow() {
		synchronized(this) {
			super.onAttachedToWindow();
			logger(logInfo, "onAttachedToWindow()", true);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				DisplayCutout cutout = null;
				try {
					cutout = getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
				} catch (Exception e) {
					logger(logWarn, "onAttachedToWindow(), no getDisplayCutout! e:" + e.toString());
				}
				int insetL = 0;
				int insetR = 0;
				int insetT = 0;
				int insetB = 0;
				if (cutout != null) {
					insetL = cutout.getSafeInsetLeft();
					insetR = cutout.getSafeInsetRight();
					insetT = cutout.getSafeInsetTop();
					insetB = cutout.getSafeInsetBottom();
				} else {
					logger(logDebug, "onAttachedToWindow(), getDisplayCutout returned null (there isn't one)");
				}
				if (insetL != 0 || insetR != 0 || insetT != 0 || insetB != 0) {
					logger(logDebug, "onAttachedToWindow(), getDisplayCutout: screenInsetL:" + insetL +
						", screenInsetR:" + insetR +
						", screenInsetT:" + insetT +
						", screenInsetB:" + insetB);
					nativeSetScreenInsets(insetL, insetR, insetT, insetB);
				}
			}
		}
	}

	@Override
	protected void onPause() {
		synchronized(this) {
			super.onPause();
			logger(logInfo, "onPause()", true);
			isResumed = false;
			if (!onCreateCompleted) {
				logger(logWarn, "onPause(), onCreateCompleted was false");
				return;
			}

			nativeOnPause();
			pauseAllSounds();
			tiltSensorHelper.release();

			// close keyboard
			if(keyboardInput != null) {
				cancelKeyboardInput();
				// An open keyboard session is submitted rather than dropped, so text typed before
				// the pause still reaches native code.
				removeInputView(true);
			}

			// allow the screen to turn off again
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	@Override
	protected void onResume() {
		synchronized(this) {
			super.onResume();

			logger(logInfo, "onResume(orientation: " + orientationName(getScreenRotation()) + ")", true);
			if (!onCreateCompleted) {
				logger(logWarn, "onResume(), onCreateCompleted was false");
				return;
			}
			// From this point, scan results go straight to native code instead of being stashed.
			scanActive = true;

			hasTiltSensor = tiltSensorHelper.start(this);

			nativeOnResume(getStartupUrl());
			hideSystemUi();

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				getWindow().getAttributes().layoutInDisplayCutoutMode =
					WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
			}

			// re-hide the system UI whenever it becomes visible
			final int sdkVersion = Build.VERSION.SDK_INT;
			if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
				// Registering again on each resume replaces the earlier listener rather than
				// adding a second one.
				getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						logger(logInfo, "onSystemUiVisibilityChange(visibility: " + visibility + ")", true);
						hideSystemUi();
					}
				});
			}

			// keep the screen on
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			isResumed = true;
			logger(logDebug, "onResume() done");
		}
	}

	@Override
	protected void onStart() {
		synchronized(this) {
			super.onStart();
			logger(logInfo, "onStart()", true);
			if (!onCreateCompleted) {
				logger(logWarn, "onStart(), onCreateCompleted was false");
				return;
			}

			nativeOnStart(getStartupUrl());
		}
	}

	@Override
	protected void onStop() {
		synchronized(this) {
			super.onStop();
			logger(logInfo, "onStop()", true);
			if (!onCreateCompleted) {
				logger(logWarn, "onStop(), onCreateCompleted was false");
				return;
			}

			nativeOnStop();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		synchronized(this) {
			super.onWindowFocusChanged(hasFocus);
			if (onCreateCompleted == false) {
				logger(logWarn, "onWindowFocusChanged(), onCreateCompleted was false");
				return;
			}
			if (hasFocus) {
				logger(logDebug, "onWindowFocusChanged(TRUE)");
				hideSystemUi();
			} else {
				logger(logDebug, "onWindowFocusChanged(FALSE)");
			}

			logger(logInfo, "onWindowFocusChanged(hasFocus:" + hasFocus + ") surfaceView.getWidth():" + surfaceView.getWidth() + ", surfaceView.getHeight():" + surfaceView.getHeight());
			nativeFocusChanged(hasFocus);
		}
	}

	/**
	 * Maps the four ActivityInfo landscape and portrait constants to their names; any other value
	 * prints as "ActivityInfo.UNKNOWN".
	 */
	private String orientationName(final int value) {
		if(value == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
			return "ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE";
		else if(value == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
			return "ActivityInfo.SCREEN_ORIENTATION_PORTRAIT";
		else if(value == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE)
			return "ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE";
		else if(value == ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT)
			return "ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT";
		else
			return "ActivityInfo.UNKNOWN";
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		logger(logInfo, "onConfigurationChanged() newConfig:" + newConfig.toString() +
			", newConfig.orientation:" + newConfig.orientation + "(" +
			orientationName(newConfig.orientation) + ")"
			+ ", w:" + newConfig.screenWidthDp
			+ ", h:" + newConfig.screenHeightDp
		);
		synchronized(this) {

			if(!orientationUnlocked) {
				if (newConfig.screenWidthDp < newConfig.screenHeightDp) {
					logger(logWarn, "onConfigurationChanged() wrong orientation");
				}
			}
			super.onConfigurationChanged(newConfig);

			if(!orientationUnlocked) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
		}
		logger(logInfo, "onConfigurationChanged() done");
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		instance = this; // before any logger call
		httpClient = new OkHttpClient();
		sdkVersion = Build.VERSION.SDK_INT;

		// These are placeholder strings until the real versionName and versionCode are read
		// further down, where both are rebuilt.
		userAgent = "Marbles_0.0.????,api" + sdkVersion +
			"," + Build.MODEL;

		deviceDescription = "Marbles_0.0.????,api" + sdkVersion +
			"," + Build.BRAND +
			"," + Build.MANUFACTURER +
			"," + Build.MODEL
		;
		logger(logInfo, "onCreate() FLAVOR_BRAND_PROD" +
			", " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()), true);
		logger(logInfo, "onCreate() has savedInstanceState:" + (savedInstanceState != null), true);
		if(onCreateCompleted) {
			logger(logWarn, "second time onCreate was called!");
		}
		// Reset on every create so a previous activity in the same process does not carry its
		// debug mode over.
		debugLogging = false;
		String androidIdString = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// known debug devices
		if(androidIdString.equals("cb961fa9ce313533") ||
			androidIdString.equals("644365e3cf9fd43") ||
			androidIdString.equals("c82d7ae39eeef747") ||
			androidIdString.equals("160e1ad37f32a375") ||
			androidIdString.equals("a8dd421638934dfa") ||
			androidIdString.equals("ca1f72dab60cb92f")
		) {
			if(!debugLogging) {
				debugLogging = true;
				logger(logWarn, "enabling LOGCAT, known debug device, androidId:" + androidIdString);
			} else {
				logger(logInfo, "known debug device");
			}
		}

		// Loads the library before anything calls a native method; a link failure throws and
		// aborts creation.
		initNative(this);

		Intent intent = getIntent();
		logger(logInfo,"intent:" + intent.toString(), true);

		if(!orientationUnlocked) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// SSAID: ANDROID_ID
		final String android_id = android.provider.Settings.Secure.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		// For example, an ID of "abc" parses to 2748 and is stored as "0000000000000abc".
		long androidId = parseAndroidId(android_id);
		this.androidId = String.format("%016x" ,androidId);
		if (androidId == 0) {
			logger(logAlert,"android_id == 0");
		}
		logger(logInfo,"ANDROID_ID:" + this.androidId);

		// Without GLES 2.0 creation stops here with onCreateCompleted false, so every guarded
		// lifecycle callback logs and returns.
		if(!hasGles2Support()) {
			logger(logAlert,"no GLES2.0 present!");
			MarblesMain.this.runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(getApplicationContext(),"No GLES 2.0 available, can't run app!",Toast.LENGTH_LONG).show();
				}
			});
			return;
		}

		if(!hasArmv7Abi()) {
			logger(logAlert,"no armv7a present!");
		}

		// onCreateCompleted is an instance field, so this only trips if onCreate runs a second
		// time on the same object.
		if(onCreateCompleted) {
			throw new RuntimeException("App cannot be created twice!");
		}

		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		// Debug devices always collect, whatever native code later passes to the enable methods.
		if(debugLogging ) {
			firebaseAnalytics.setAnalyticsCollectionEnabled(true);
			FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
		}

		String userVersionString = "";
		String userVersionCode = "";

		try {
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			userVersionString = pInfo.versionName;
			userVersionCode = "" + pInfo.versionCode;
			versionCode = pInfo.versionCode;
			// versionName must be "major.minor". "3.14" gives 3 and 14, while "3.14.1" is logged
			// as an alert and leaves both at 0.
			String[] split = userVersionString.split("\\.");
			if(split.length == 2) {
				versionMajor = Integer.parseInt(split[0]);
				versionMinor = Integer.parseInt(split[1]);
			} else {
				logger(logAlert, "invalid version string: " + "\"" + userVersionString + "\", split.length:" + split.length);
			}
		} catch (PackageManager.NameNotFoundException e) {
			logger(logInfo, "could not get getPackageInfo: " + e);
		}

		String appBuildTimeString = "could not get appBuildTime";
		try
		{
			Date date = BuildInfo.buildDate;
			appBuildTimeString = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			// Build time in whole seconds; any exception while reading it leaves appBuildTime at
			// -1.
			appBuildTime = (int)(date.getTime()/1000);
		}
		catch(Exception ignored)
		{}

		logger(logInfo,"versionName:" + userVersionString +
			", versionCode:" + userVersionCode +
			", appBuildTime:" + appBuildTimeString + "(" + appBuildTime + ")"
		);

		logger(logInfo, "android.os.Build.VERSION.SDK:" + sdkVersion);
		logger(logDebug, "android.os.Build.MANUFACTURER:" + toAscii(Build.MANUFACTURER));
		logger(logDebug, "android.os.Build.MODEL:" + toAscii(Build.MODEL));
		logger(logDebug, "android.os.Build.PRODUCT:" + toAscii(Build.PRODUCT));
		logger(logDebug, "android.os.Build.DEVICE:" + toAscii(Build.DEVICE));
		logger(logDebug, "android.os.Build.BRAND:" + toAscii(Build.BRAND));
		logger(logDebug, "android.os.Build.DISPLAY:" + toAscii(Build.DISPLAY));
		logger(logDebug, "android.os.Build.FINGERPRINT:" + toAscii(Build.FINGERPRINT));

		WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics displayMetrics = new DisplayMetrics();
		if(sdkVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1
		) {
			// Real metrics include the navigation bar, so the size matches the full-screen
			// immersive surface.
			windowManager.getDefaultDisplay().getRealMetrics(displayMetrics); // includes navigation bar
		} else {
			windowManager.getDefaultDisplay().getMetrics(displayMetrics);
		}

		float refreshRate = 0.0f;
		// The refresh rate is read only below API 30 and logs as 0 otherwise.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			refreshRate = windowManager.getDefaultDisplay().getRefreshRate();
		}

		String portrait = "";
		if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			portrait = "portrait";
		} else {
			portrait = "landscape";
		}

		logger(logInfo, "display:" + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels + "(" + portrait + ") refreshRate:" + refreshRate);

		String localeAndSim = "";
		try {
			// This builds text like "loc:DE,sim:de"; the sim part is left out when
			// getSimCountryIso finds nothing.
			localeAndSim += "loc:" + getResources().getConfiguration().locale.getCountry();
		} catch (Exception e) {
			logger(logAlert, "could not get locale, e:" + e.toString());
			localeAndSim += "loc:null";
		}
		String simIso = getSimCountryIso(instance.getApplicationContext());
		if(simIso != null) {
			localeAndSim += ",sim:" + simIso;
		}

		String timeZoneString = "";
		try {
			TimeZone timeZone = TimeZone.getDefault();
			timeZoneString = "time:" + timeZone.getDisplayName(false, TimeZone.SHORT, Locale.US) + "-" + timeZone.getID();
		} catch(Exception e) {
			logger(logAlert, "could not get timeZone, e:" + e.toString());
			timeZoneString = "time:null";
		}

		String language = "";
		// From API 24 every configured language is listed, for example "nl,en"; older releases
		// give only the primary language.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			language = getResources().getConfiguration().getLocales().get(0).getLanguage();
			int numLocs = getResources().getConfiguration().getLocales().size();
			for(int i = 1; i<numLocs; i++) {
				language += "," + getResources().getConfiguration().getLocales().get(i).getLanguage();
			}
		} else {
			language = getResources().getConfiguration().locale.getLanguage();
		}

		logger(logDebug, "languageCodeList:" + language);

		// For example, versionName "1.2", versionCode 34 and API 33 on a 2400x1080 display give
		// "Marbles_1.2.34,api33,<model>,2400x1080"; toAscii then strips any accents in the model
		// name.
		userAgent = "Marbles_" + userVersionString + "." + userVersionCode +
			",api" + sdkVersion +
			"," + Build.MODEL +
			"," + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels
		;
		userAgent = toAscii(userAgent);

		deviceDescription = "Marbles_" + userVersionString + "." + userVersionCode +
			",api" + sdkVersion +
			"," + Build.BRAND +
			"," + Build.MANUFACTURER +
			"," + Build.MODEL +
			"," + displayMetrics.widthPixels + "x" + displayMetrics.heightPixels +
			",[" + Build.FINGERPRINT + "]" +
			"," + localeAndSim +
			"," + timeZoneString
		;
		deviceDescription = toAscii(deviceDescription);
		logger(logInfo, deviceDescription);

		prefs = getSharedPreferences("MarblesMainPrefs", MODE_PRIVATE);

		final Context context = this;
		PackageManager pm = context.getPackageManager();
		boolean hasAccelerometer = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		boolean hasGyroscope = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
		boolean hasCompass = pm.hasSystemFeature(PackageManager.FEATURE_SENSOR_COMPASS);
		if (!hasAccelerometer) {
			logger(logWarn, "PackageManager.FEATURE_SENSOR_ACCELEROMETER:" + (hasAccelerometer ? "TRUE" : "FALSE"));
		} else {
			logger(logInfo, "PackageManager.FEATURE_SENSOR_ACCELEROMETER:" + (hasAccelerometer ? "TRUE" : "FALSE"));
		}
		logger(logInfo, "PackageManager.FEATURE_SENSOR_GYROSCOPE:" + (hasGyroscope ? "TRUE" : "FALSE"));
		logger(logInfo, "PackageManager.FEATURE_SENSOR_COMPASS:" + (hasCompass ? "TRUE" : "FALSE"));

		final String pName = context.getPackageName();
		final String installerPackageName = pm.getInstallerPackageName(pName);

		logger(logInfo, "packageName: " + (pName == null ? "null" : pName));
		logger(logInfo, "installerName: " + (installerPackageName == null ? "null" : installerPackageName));
		logger(logInfo, "APPLICATION_ID: com.example.marbles");

		long installTimeSec = 0;
		long updateTimeSec = 0;
		try {
			PackageInfo pi = pm.getPackageInfo(pName,0);
			installTimeSec = (int)(pi.firstInstallTime/1000);
			updateTimeSec = (int)(pi.lastUpdateTime/1000);
		} catch (PackageManager.NameNotFoundException e) {
			logger(logInfo, "could not get getPackageInfo: " + e);
		}
		logger(logInfo, "installed: " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(installTimeSec*1000)) +
				", updated:   " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(updateTimeSec*1000)));

		// Restore the stored values. If missing, default to 0.
		logger(logDebug, "prefs.contains(prefsVersionBuild):" + prefs.contains(versionBuildKey));
		// A stored 0 means first launch after install. A different nonzero value, for example 40
		// stored with 41 now, means first launch after an update. The stored value is overwritten
		// either way.
		int prevVersion = prefs.getInt(versionBuildKey, 0);
		logger(logInfo, "current version:" + versionCode + " (prev version:" + prevVersion + ")");
		boolean isFirstAppStartAfterInstall = (prevVersion == 0);
		boolean isFirstAppStartAfterUpdate = false;
		if(prevVersion != versionCode) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt(versionBuildKey, versionCode);
			editor.commit();

			if(!isFirstAppStartAfterInstall) {
				isFirstAppStartAfterUpdate = true;
			}
		}

		logger(logDebug, "prefs.contains(prefsBootCount):" + prefs.contains(bootCountKey));
		// Incremented and committed on every create that gets this far, so a create that stops at
		// the GLES check does not count as a boot.
		bootCount = prefs.getInt(bootCountKey, 0);
		bootCount++;
		logger(logInfo, "current bootCount:" + bootCount);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(bootCountKey, bootCount);
		editor.commit();

		logger(logDebug, "prefs.contains(prefsInstallId):" + prefs.contains(installIdKey));
		long installId = prefs.getLong(installIdKey, 0);
		logger(logInfo, "current install_id:" + String.format("%016x", installId));
		// An id of 0 means none stored yet; a new random 64-bit id is saved once and kept across
		// launches.
		if (installId == 0) {
			Random rand = new Random();
			installId = rand.nextLong();
			logger(logInfo, "new install_id:" + String.format("%016x", installId));
			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putLong(installIdKey, installId);
			editor2.commit();
		}
		String installIdHex = String.format("%016x", installId);

		logger(logDebug, "prefs.contains(prefsAppData):" + prefs.contains(appDataKey));
		String appData = prefs.getString(appDataKey, "");
		logger(logDebug, "current appData:'" + appData + "'");
		logger(logInfo, "current appData size:" + appData.length());

		logger(logDebug, "prefs.contains(prefsLocaleMap):" + prefs.contains(localeMapKey));
		String localeMap = prefs.getString(localeMapKey, "");

		logger(logDebug, "prefs.contains(prefsCustomBrandingId):" + prefs.contains(customBrandingIdKey));
		String customBrandingId = prefs.getString(customBrandingIdKey, "");

		String internalPath;
		{
			// The internal files path is only logged; native code receives the external path.
			File rootDir = getFilesDir();
			internalPath = rootDir.getAbsolutePath();

			if(!internalPath.substring(1).equals("/")) {
				internalPath += "/";
			}
			logger(logInfo,"internalPath:" + internalPath);
		}

		String storagePath = null;
		String storagePathUser = null;
		// Can throw NullPointerException !!
		try {
			// storagePath is the app's external files directory with "/" appended. storagePathUser
			// is the part after the external storage root: with root "/storage/emulated/0",
			// "/storage/emulated/0/Android/data/<pkg>/files/" becomes
			// "/Android/data/<pkg>/files/". Only storagePath is passed to nativeOnCreate.
			File storageRoot = getApplicationContext().getExternalFilesDir(null);
			if (storageRoot != null) {
				storagePath = storageRoot.getAbsolutePath();
				if (!storagePath.substring(1).equals("/")) {
					storagePath += "/";
				}
			} else {
				logger(logInfo, "storageRoot == null");
			}

			File externalRoot = Environment.getExternalStorageDirectory();
			if(externalRoot == null) {
				logger(logInfo, "externalRoot = null");
			} else {
				String rootPath = externalRoot.getAbsolutePath();
				if(storagePath != null) {
					if(storagePath.indexOf(rootPath) != -1) {
						storagePathUser = storagePath.substring(rootPath.length());
					}
				} else {
					logger(logInfo, "rootPath: " + rootPath);
				}
			}
		} catch (Exception e) {
			logger(logAlert,"could not retrieve getExternalFilesDir, e:" + e.toString());
			storagePathUser = null;
		}
		// An empty string replaces a missing path, so native code always receives a non-null
		// string.
		if(storagePath == null) {
			logger(logWarn,"storagePath == null");
			storagePath = "";
		}
		if(storagePathUser == null || storagePathUser.equals("")) {
			logger(logWarn, "storagePathUser('" + storagePathUser + "') invalid");
			storagePathUser = storagePath;
		}

		logger(logInfo,"storagePath:" + storagePath + ", storagePathUser:" + storagePathUser);

		clipboardManager = (ClipboardManager) this.getSystemService(Context.CLIPBOARD_SERVICE);

		surfaceView = new SurfaceView(this);
		// The holder reports surface events to this activity, and with touch filtering enabled the
		// view drops touches that arrive while another window covers it.
		surfaceView.getHolder().addCallback(this);
		surfaceView.setOnTouchListener(touchListener);
		surfaceView.setFilterTouchesWhenObscured(true);

		rootLayout = new FrameLayout(this);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT)
		);
		rootLayout.addView(surfaceView);

		setContentView(rootLayout);

		// 160 is the baseline density used when the metrics cannot be read.
		float xDpi = 160;
		float yDpi = 160;
		float androidDensity = 160;
		float androidDensityDpi = 160;
		try {
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			xDpi = metrics.xdpi;
			yDpi = metrics.ydpi;
			androidDensity = metrics.density * 160.0F;
			androidDensityDpi = metrics.densityDpi;
		} catch(Exception e) {
			logger(logAlert,"getDisplayMetrics error:" + e.toString());
		}

		// Converts dots per inch to pixels per millimetre: 440 dpi gives about 17.32.
		float xDpm = xDpi/25.4f;
		float yDpm = yDpi/25.4f;
		logger(logInfo,"xdpi:" + xDpi +
			", ydpi:" + yDpi +
			", pixelsPerMilliX:" + xDpm +
			", pixelsPerMilliY:" + yDpm +
			", density:" + androidDensity +
			", densityDpi:" + androidDensityDpi
		);

		// fall back to the generic density when the reported x/y dpi differ too much
		if(xDpi/yDpi < 0.8f || xDpi/yDpi > 1.2f) {
			logger(logWarn,"xy densities are too far apart");
			// For example, x 400 and y 200 give a ratio of 2, so both axes use density times 160:
			// at density 2.75 that is 440 / 25.4, about 17.32.
			xDpm = androidDensity/25.4f;
			yDpm = xDpm;
		}
		// Created before the first onResume, which calls start on it; onPause releases it.
		tiltSensorHelper = new ParallaxController();
		// Sent only on the first launch after install, and only if analytics is already enabled
		// when this runs.
		if(isFirstAppStartAfterInstall) {
			java_trackEvent("INSTALL_1","",trackEventFlag,0);
		}

		if(!libraryLoaded) {
			throw new RuntimeException("onCreate() libraryLoaded == false");
		}

		logger(logDebug,"calling nativeOnCreate()");
		// The pixels-per-millimetre values go into the parameters named xDpi and yDpi.
		nativeOnCreate(
			sdkVersion,
			xDpm, yDpm,
			storagePath,
			language,
			installTimeSec, updateTimeSec,
			isFirstAppStartAfterUpdate,
			isFirstAppStartAfterInstall,
			androidId,
			debugLogging,
			versionMajor,
			versionMinor,
			versionCode,
			appBuildTime,
			pName,
			appData,
			localeMap,
			customBrandingId
		);
		logger(logDebug,"calling nativeOnCreate() done");

		logger(logDebug,"onCreate() done");
		// Set last, so no guarded callback runs before native code has been created.
		onCreateCompleted = true;
	}

	private View.OnTouchListener touchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if ((event.getFlags() & MotionEvent.FLAG_WINDOW_IS_OBSCURED) != 0) {
				logger(logWarn,"onTouch() FLAG_WINDOW_IS_OBSCURED");
				return true; // true -> stop event propagation!
			}
			else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN || event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				MarblesMain.this.handleInputDown(event.getPointerId(event.getActionIndex()), (int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex()));
			}
		else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			for (int i = 0; i < event.getPointerCount(); i++) {
				MarblesMain.this.handleInputMove(event.getPointerId(i), (int)event.getX(i), (int)event.getY(i));
			}
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP || event.getActionMasked() == MotionEvent.ACTION_UP) {
			MarblesMain.this.handleInputUp(event.getPointerId(event.getActionIndex()), (int)event.getX(event.getActionIndex()), (int)event.getY(event.getActionIndex()));
		}
		else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
			logger(logInfo,"event CANCEL: " + event.getPointerId(event.getActionIndex()) + ", count:" + event.getPointerCount());
			MarblesMain.this.handleInputCancel();
		}
		else {
			logger(logInfo, "event [" + event.getActionMasked() + "]: " + event.getPointerId(event.getActionIndex()));
		}

		return true;
		}
	};

	@SuppressWarnings("unused")
	public boolean hasArmv7Abi() {
		boolean hasAbiArmv7a = false;
		if(sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			String s = "";
			for (String abi : Build.SUPPORTED_ABIS) {
				if (abi.equals("armv7a") || abi.equals("armeabi-v7a")) {
					hasAbiArmv7a = true;
				}
				s += abi + ", ";
			}
			logger(logInfo, "android.os.Build.SUPPORTED_ABIS: " + s);
		} else {
			logger(logInfo, "android.os.Build.CPU_ABI: " + Build.CPU_ABI + ", CPU_ABI2:" + Build.CPU_ABI2);
			if (Build.CPU_ABI.equals("armv7a") || Build.CPU_ABI.equals("armeabi-v7a") ||
				Build.CPU_ABI2.equals("armv7a") || Build.CPU_ABI2.equals("armeabi-v7a")
			) {
				hasAbiArmv7a = true;
			}
		}
		return hasAbiArmv7a;
	}

	@Override
	protected void onDestroy() {
		synchronized(this) {
			super.onDestroy();
			logger(logInfo, "onDestroy()", true);
			if (!onCreateCompleted) {
				logger(logWarn, "onDestroy(), onCreateCompleted was false");
				return;
			}

			nativeOnDestroy();

			if(soundPool != null) {
				pauseAllSounds();
				soundPool.release();
				soundPool = null;
			}

			if(musicPlayer != null) {
				if(musicPlayer.isPlaying()) {
					musicPlayer.stop();
				}
				musicPlayer.release();
				musicPlayer = null;
				try {
					musicDescriptorOne.close();
					musicDescriptorTwo.close();
				} catch(IOException ignored) {
				}
			}

			logger(logInfo, "onDestroy() done", true);
			instance = null;
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		final int orientation = getScreenRotation();
		logger(logInfo, "surfaceChanged(w:" + width + ", h:" + height + ", orientation: " + orientationName(orientation) + ", obj:" + holder.getSurface() + ", objHash:" + holder.getSurface().hashCode() + ")");
		if(width < height) {
			logger(logWarn,"surfaceChanged(w:" + width + ", h:" + height + ") portrait mode!");
		} else {
			nativeSetSurface(holder.getSurface());
		}
		hideSystemUi();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Rect rect = holder.getSurfaceFrame();
		logger(logInfo, "surfaceCreated(w:" + rect.width() + ", h:" + rect.height() + ", orientation: " + orientationName(getScreenRotation()) + ", obj:" + holder.getSurface() + ", objHash:" + holder.getSurface().hashCode() + ")");
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		logger(logInfo, "surfaceDestroyed(), obj:" + holder.getSurface() + ", objHash:" + holder.getSurface().hashCode() + ")");
		// Native code must stop using the surface before this returns, because the surface is
		// invalid once the callback finishes.
		nativeSetSurface(null);
	}

	/**
	 * API 19 and later get sticky immersive mode on the surface view. API 16 to 18 get low-profile
	 * full screen on the decor view, and API 14 and 15 only dim the navigation bar.
	 */
	private void hideSystemUi() {
		if(onCreateCompleted == false) {
			logger(logWarn,"hideSystemUI(), onCreateCompleted was false");
			return;
		}
		final int sdkVersion = Build.VERSION.SDK_INT;
		if (sdkVersion >= Build.VERSION_CODES.KITKAT) {
			int newUiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
			;
			surfaceView.setSystemUiVisibility(newUiOptions);
		} else if (sdkVersion >= Build.VERSION_CODES.JELLY_BEAN) {
			int newUiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
			;
			getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
		} else if (sdkVersion >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
		}
	}

	@Override
	public void onBackPressed() {
		logger(logInfo,"onBackPressed()");

		// remove keyboard at back button press
		if(keyboardInput != null) {
			logger(logInfo,"onBackPressed() cancel keyboard");
			cancelKeyboardInput();
			removeInputView(true);
			return;
		}

		// close webview
		if(webView != null) {
			logger(logInfo,"onBackPressed() close webview");
			logger(logInfo, "_webViewCloseBtn.onClick()");
			closeWebView(1,"");
			return;
		}

		if(isResumed) {
			logger(logInfo,"onBackPressed() _isResumed, calling nativeBackPressed()");
			nativeBackPressed();
		} else {
			super.onBackPressed();
		}
    }

	/**
	 * Uses the default source name; the timing flag forces logcat output on devices without debug
	 * logging.
	 */
	public static void logger(final int logLevel, final String inputMsg, final boolean enableTimingLogging) {
		logger(logLevel, inputMsg, enableTimingLogging,sourceFileName);
	}

	public static void logger(final int logLevel, final String inputMsg, final boolean enableTimingLogging,final String sourceFileName) {
		String separator ;
		MarblesMain self = MarblesMain.instance;

		boolean fatal = false;
		synchronized (MarblesMain.logLock) {
			String subject = "";
			if(logLevel == MarblesMain.logError) {
				fatal = true;
				subject = "ERROR";
			} else if (logLevel == MarblesMain.logAlert) {
				subject = "ALERT";
			} else if (logLevel == MarblesMain.logWarn) {
				subject = "WARN ";
			} else if (logLevel == MarblesMain.logInfo) {
				subject = "     ";
			} else {
				subject = "d    ";
			}
			subject += " " + inputMsg;

			// "%37s" right-aligns the name: "MarblesMain.java" (16 characters) gets 21 leading
			// spaces.
			int logFileSourceMaxLen = 37;
			// S counts milliseconds, and four letters pad to four digits, so 45 ms prints as
			// "0045".
			final String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSS").format(new Date());
			String alignedSourceFile = String.format("%" + logFileSourceMaxLen + "s", sourceFileName);
			String msg = timeStamp + "> " + alignedSourceFile + ":     " + subject;

			separator = "--- ";
			if (logLevel <= MarblesMain.logInfo) {
				MarblesMain.logCounter++;
				MarblesMain.logCounter = MarblesMain.logCounter % 1000;
				separator = String.format("%03d ", MarblesMain.logCounter);
			}
			String logLine = separator + msg;

			if(debugLogging || enableTimingLogging || logLevel <= logAlert) {
				if (logLevel == MarblesMain.logError) {
					Log.e(MarblesMain.logTag, logLine);
				} else if (logLevel == MarblesMain.logAlert) {
					Log.w(MarblesMain.logTag, logLine);
				} else if (logLevel == MarblesMain.logWarn) {
					Log.w(MarblesMain.logTag, logLine);
				} else if (logLevel == MarblesMain.logInfo) {
					Log.i(MarblesMain.logTag, logLine);
				} else if (logLevel == MarblesMain.logDebug) {
					Log.d(MarblesMain.logTag, logLine);
				}
			}

			// When debugLogging and crashlyticsDisabled are both set, errors and alerts skip this
			// branch and are only added as breadcrumbs by the else branch.
			if(logLevel <= logAlert && (!debugLogging || !crashlyticsDisabled)) {
				FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
				crashlytics.log(logLine);
				if(logLevel == logAlert) {
					crashlytics.recordException(generateException(null, -1, inputMsg));
				}
				if(self != null) {
					if (logLevel == MarblesMain.logError) {
						self.java_trackEvent("ERROR", inputMsg, self.trackEventFlag, 0);
					} else if (logLevel == MarblesMain.logAlert) {
						self.java_trackEvent("ALERT", inputMsg, self.trackEventFlag, 0);
					}
				} else {
					Log.w(MarblesMain.logTag, "self == null");
				}
			} else if(logLevel <= logInfo) {
				FirebaseCrashlytics.getInstance().log(logLine);
			}
		}
		// The throw comes after the synchronized block, so the lock is already released and the
		// line is already logged and reported.
		if (fatal) {
			throw new RuntimeException("Runtime java error occurred.(" + inputMsg + ")");
		}
	}

    /**
     * autoPause pauses every active stream in the pool; java_playSound and java_stopSound use the
     * same call for id 0.
     */
    public void pauseAllSounds() {
		logger(logDebug, "pauseAllSounds()");
		if(soundPool == null) {
			logger(logWarn, "pauseAllSounds() soundPlayer == null");
			return;
		}
		soundPool.autoPause();
	}

	public static String getSimCountryIso(Context context) {
		// Prefers the SIM's two-letter country and falls back to the network country except on
		// CDMA phones. The result is lower-cased, and null is returned when neither is available
		// or any exception occurs.
		try {
			TelephonyManager telephony = (TelephonyManager)
				context.getSystemService(Context.TELEPHONY_SERVICE);
			String simCountry = telephony.getSimCountryIso();
			if (simCountry != null && simCountry.length() == 2) {
				return simCountry.toLowerCase(Locale.US);
			}
			else if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
				String networkCountry = telephony.getNetworkCountryIso();
				if (networkCountry != null && networkCountry.length() == 2) { // network country
					return networkCountry.toLowerCase(Locale.US);
				}
			}
		}
		catch
			(Exception e) {
		}
		return null;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		logger(logInfo, "onNewIntent(), intent:" + intent.toString());

		// Storing the new intent lets the onResume that follows read its link through
		// getStartupUrl.
		setIntent(intent);
	}

	/**
	 * The first caller loads the library, runs nativeInit, registers the asset manager and sets
	 * libraryLoaded; later calls return at once. On a link error the logger call at error level
	 * already throws its own RuntimeException, so that is the exception that leaves here.
	 */
	public static void initNative(final Context context) {
		logger(logInfo,"init() libaryLoaded:" + libraryLoaded);
		synchronized (MarblesMain.libraryLock) {
			if (libraryLoaded) {
				return; // already loaded!
			}
			try {
				System.loadLibrary("nativeMarbles");
			} catch (UnsatisfiedLinkError e) {
				Log.e(MarblesMain.logTag, "Link Error: " + e);
				logger(logError, "init() Link Error: " + e);
				throw new RuntimeException("init() Link Error: " + e);
			}
			logger(logInfo, "init() loadLibrary done");
			nativeInit();
			logger(logInfo, "init() nativeInit() done");
			nativeAddAssetManager(context.getResources().getAssets());
			libraryLoaded = true;
		}
	}
}
