/*
 * Checks which link MarblesMain passes to nativeOnStart and nativeOnResume. The link can come from
 * a VIEW intent's URI, a link inside a push payload, a scan result that arrives before the first
 * resume, or an intent delivered through onNewIntent. A link is handed over once; later calls get
 * an empty string.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.zxing.integration.android.IntentIntegrator;

import org.junit.Test;

public class StartupLinkTest extends MarblesTestBase {
    /**
     * The payload is JSON text in the PUSH_RECEIVE_EVENT extra of a MAIN intent.
     */
    private static Intent push(String payload) {
        return new Intent(Intent.ACTION_MAIN).putExtra("PUSH_RECEIVE_EVENT", payload);
    }

    @Test
    public void viewIntentLinkReachesNativeOnStartDecodedAndOnlyOnce() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/join?name=a%20b%7Ec")));
        // Percent escapes are decoded, %20 to a space and %7E to a tilde, and the resume that
        // follows gets an empty string because the link was already used.
        assertEquals("https://example.com/join?name=a b~c", last("nativeOnStart").get(0));
        assertEquals("", last("nativeOnResume").get(0));
    }

    @Test
    public void pushDeeplinkWinsOverLAndLIsTheFallback() {
        // userdata.deeplink takes priority over the top-level l field.
        start(push("{\"userdata\":{\"deeplink\":\"https://example.com/deep\"},\"l\":\"https://example.com/l\"}"));
        assertEquals("https://example.com/deep", last("nativeOnStart").get(0));
        // Without a deeplink, l is used and is decoded as well.
        start(push("{\"header\":\"Hi\",\"l\":\"https://example.com/l%7Eone\"}"));
        assertEquals("https://example.com/l~one", last("nativeOnStart").get(0));
    }

    @Test
    public void scanBeforeTheFirstResumeIsUsedOnceAsTheLink() {
        startBeforeResume();
        // The result arrives after create and start but before any resume.
        activity.onActivityResult(IntentIntegrator.REQUEST_CODE, Activity.RESULT_OK,
            new Intent().putExtra("SCAN_RESULT", "https://example.com/scan"));
        controller.resume();
        assertEquals("https://example.com/scan", last("nativeOnResume").get(0));
        // A scan used as the link is not also reported as a scanned code.
        assertEquals(0, count("nativeReceivedScanCode"));
        controller.pause().resume();
        assertEquals("", last("nativeOnResume").get(0));
    }

    @Test
    public void onNewIntentIsReadAtTheNextResume() {
        start();
        controller.pause();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/new")));
        controller.resume();
        assertEquals("https://example.com/new", last("nativeOnResume").get(0));
    }
}
