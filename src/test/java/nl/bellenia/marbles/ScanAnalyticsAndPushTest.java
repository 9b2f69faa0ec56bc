/*
 * Checks the QR scan flow, Firebase Analytics and Crashlytics, the logger, and Pushwoosh. Results
 * reach the game through recorded native calls, or they land in fields of the Firebase and
 * Pushwoosh objects that the tests read directly: events, user properties, custom keys, recorded
 * exceptions, sent tags and posted in-app events. Analytics collection is switched with
 * java_setEnableAnalytics, and several paths forward data only while it is on. Pushwoosh is
 * configured only when the manifest metadata holds an app id, so the last test writes that
 * metadata before start().
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.pushwoosh.Pushwoosh;
import com.pushwoosh.inapp.InAppManager;
import com.pushwoosh.tags.TagsBundle;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ScanAnalyticsAndPushTest extends MarblesTestBase {
    /**
     * Both getInstance calls return singletons, so these are the same objects the activity writes
     * to.
     */
    private final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
    private final Pushwoosh push = Pushwoosh.getInstance();

    private static <T> T lastOf(List<T> list) {
        return list.get(list.size() - 1);
    }

    @Test
    public void scanStartsForQrCodesAndItsResultReachesTheGame() {
        start();
        // One accepted scan and one cancelled scan; a null code selects RESULT_CANCELED.
        for (String code : new String[] {"MARBLE-42", null}) {
            activity.javaScanCode("Scan the poster");
            IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
            // Each scan is launched as an activity for result that asks the ZXing scanner for QR
            // codes and shows the given prompt.
            assertEquals("QR_CODE", scan.intent.getStringExtra("SCAN_FORMATS"));
            assertEquals("Scan the poster", scan.intent.getStringExtra("PROMPT_MESSAGE"));
            shadowOf(activity).receiveResult(scan.intent, code == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", code));
        }
        List<List<Object>> results = calls("nativeReceivedScanCode");
        // Each recorded call is a result code and a text: 0 with the code for the accepted scan,
        // and 3 with an empty string for the cancelled one.
        assertEquals(Arrays.asList(Arrays.asList(0, "MARBLE-42"), Arrays.asList(3, "")), results);
    }

    @Test
    public void enableFlagsReachTheStandInsAndAnalyticsOffResetsItsData() throws Exception {
        start();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        callJava("java_setEnableAnalytics", true);
        assertTrue(analytics.collectionEnabled);
        // A 150-character value is cut to 99 characters plus a tilde, 100 in all.
        activity.java_trackEvent("LEVEL_DONE", "x".repeat(150), 0, 0);
        Map.Entry<String, Bundle> event = lastOf(analytics.events);
        assertEquals("LEVEL_DONE", event.getKey());
        assertEquals("x".repeat(99) + "~", event.getValue().getString("data"));

        // Turning analytics off also clears events already logged, and later events are dropped.
        callJava("java_setEnableAnalytics", false);
        assertFalse(analytics.collectionEnabled);
        assertTrue(analytics.events.isEmpty());
        activity.java_trackEvent("LEVEL_DONE", "x", 0, 0);
        assertTrue(analytics.events.isEmpty());

        // Crashlytics collection follows its own flag in both directions, apart from the analytics
        // flag.
        callJava("java_setEnableCrashlytics", false);
        assertFalse(crashlytics.collectionEnabled);
        callJava("java_setEnableCrashlytics", true);
        assertTrue(crashlytics.collectionEnabled);
    }

    @Test
    public void userIdAlwaysReachesTheStandInsAndNameAndPropertiesOnlyWithAnalyticsOn() throws Exception {
        start();
        FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(activity);
        callJava("java_setEnableAnalytics", false);
        // The user id reaches both Analytics and Crashlytics even while analytics is off.
        activity.java_setFirebaseUserId("player-1");
        assertEquals("player-1", analytics.userId);
        assertEquals("player-1", crashlytics.userId);
        activity.javaSetUserName("Marv-off");
        activity.javaSetUserProperty("coins-off", 1);
        // While analytics is off, neither the name nor the property is forwarded.
        assertNotEquals("Marv-off", crashlytics.customKeys.get("userName"));
        assertFalse(analytics.userProperties.containsKey("coins-off"));

        callJava("java_setEnableAnalytics", true);
        activity.javaSetUserName("Marv");
        activity.javaSetUserProperty("coins", 5);
        assertEquals("Marv", crashlytics.customKeys.get("userName"));
        // Property values are forwarded as strings, so 5 arrives as "5".
        assertEquals("5", analytics.userProperties.get("coins"));
    }

    @Test
    public void nativeAlertsAreRecordedAtTheirFileAndLineAndErrorsThrowAfterLogging() {
        start();
        // The recorded exception keeps only the text after the logger's "> " prefix, and
        // "game.cpp:42" is parsed into the file and line of the top stack frame.
        activity.javaLogger(MarblesMain.logAlert, "2026-12-12 10:00:00.000> game.cpp:42 marble lost", 0);
        Throwable recorded = lastOf(crashlytics.recordedExceptions);
        assertEquals("game.cpp:42 marble lost", recorded.getMessage());
        assertEquals("game.cpp", recorded.getStackTrace()[0].getFileName());
        assertEquals(42, recorded.getStackTrace()[0].getLineNumber());

        // An error is logged under the tag Marbles at ERROR level first, then thrown, so the log
        // entry is still found after the throw.
        assertThrows(RuntimeException.class, () -> MarblesMain.logger(MarblesMain.logError, "board broken"));
        ShadowLog.LogItem logged = lastOf(ShadowLog.getLogsForTag("Marbles"));
        assertEquals(Log.ERROR, logged.type);
        assertTrue(logged.msg.endsWith("ERROR board broken"));
    }

    @Test
    public void withoutAnAppIdPushIsNotConfigured() throws Exception {
        start();
        callJava("java_setEnableAnalytics", true);
        // The counts are taken first, so only what this test adds is compared.
        int tags = push.sentTags.size();
        int events = InAppManager.getInstance().postedEvents.size();
        // Without an app id, the token query returns an error string, and none of the later
        // Pushwoosh calls change the user id, tags or events.
        assertEquals("ERROR_PUSHWOOSH_NOT_CONFIGURED", activity.java_getDevicePushToken());
        activity.java_setPushwooshEnabled(true);
        assertNull(push.getPushToken());
        activity.java_setPushwooshUserId("player-none");
        activity.javaSetUserProperty("coins", 5);
        activity.java_trackEventPushwoosh("LEVEL_DONE", "", "");
        assertNotEquals("player-none", push.userId);
        assertEquals(tags, push.sentTags.size());
        assertEquals(events, InAppManager.getInstance().postedEvents.size());
    }

    @Test
    public void withAnAppIdPushRegistersAndForwardsUserTagsAndEvents() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        // The Pushwoosh app id is read from this application metadata key.
        metaData.putString("com.pushwoosh.appid", "ABCDE-12345");
        // Writing the metadata into the package info before start() lets the activity see it when
        // it starts.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
            .applicationInfo.metaData = metaData;
        start();
        callJava("java_setEnableAnalytics", true);

        activity.java_setPushwooshEnabled(true);
        assertNotNull(push.getPushToken());
        // The token string joins the push token and the hardware id in exactly this format.
        assertEquals("pushToken:'" + push.getPushToken() + "', hwid:'" + push.getHwid() + "'",
            activity.java_getDevicePushToken());
        activity.java_setPushwooshUserId("player-7");
        assertEquals("player-7", push.userId);
        activity.javaSetUserProperty("coins", 5);
        assertEquals(Collections.singletonMap("coins", 5), lastOf(push.sentTags).getValues());
        // An event with an empty attribute key and value is posted with null attributes; a
        // non-empty pair becomes a one-entry TagsBundle.
        activity.java_trackEventPushwoosh("LEVEL_DONE", "", "");
        activity.java_trackEventPushwoosh("PURCHASE", "item", "gold");
        List<Map.Entry<String, TagsBundle>> posted = InAppManager.getInstance().postedEvents;
        assertEquals("LEVEL_DONE", posted.get(posted.size() - 2).getKey());
        assertNull(posted.get(posted.size() - 2).getValue());
        assertEquals("PURCHASE", lastOf(posted).getKey());
        assertEquals(Collections.singletonMap("item", "gold"), lastOf(posted).getValue().getValues());

        // Disabling Pushwoosh clears the push token.
        activity.java_setPushwooshEnabled(false);
        assertNull(push.getPushToken());
    }
}
