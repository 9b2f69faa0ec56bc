/*
 * Drives the in-app web view and the external actions through the shadowed WebView, its client and
 * the JavaScript bridge. Showing a view loads inline HTML or a base URL plus path. The bridge
 * hands out tokens and opens URLs only while the started page is on the expected origin. Bridge
 * flags and the way the view closes decide what nativeWebViewResult gets. HTTP auth uses a
 * user:password string, and numbered external actions open, share or copy.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView.LoadData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WebViewAndExternalActionsTest extends MarblesTestBase {
    /**
     * Looked up afresh on each use because the activity's webView field changes as views are shown
     * and closed.
     */
    private MarblesMain.WebAppBridge bridge() {
        return (MarblesMain.WebAppBridge) shadowOf(activity.webView).getJavascriptInterface("marbles_and");
    }

    /**
     * Reports a navigation to the client, which is how the bridge learns which page is current
     * before a token or openUrl call.
     */
    private void pageStarted(String url) {
        shadowOf(activity.webView).getWebViewClient().onPageStarted(activity.webView, url, null);
    }

    private void showInlineHtml() {
        // The arguments are button text, base URL, path, HTML, user token, site token and auth. An
        // empty base URL with HTML gives an inline page.
        activity.java_showWebView("Close", "", "", "<p>#1 100%</p>", "user-token", "", "");
    }

    @Test
    public void inlineHtmlOrBaseUrlIsLoadedAndASecondViewIsIgnored() {
        start();
        showInlineHtml();
        LoadData data = shadowOf(activity.webView).getLastLoadData();
        // The HTML travels base64-encoded, so "#" and "%", which would otherwise be read as URL
        // syntax, come back intact.
        assertEquals("<p>#1 100%</p>", new String(Base64.decode(data.data, Base64.DEFAULT)));
        assertEquals("base64", data.encoding);
        WebView first = activity.webView;
        activity.java_showWebView("Close", "https://example.com", "/news", "", "", "", "");
        assertSame(first, activity.webView);

        activity.webViewCloseButton.performClick();
        activity.java_showWebView("Close", "https://example.com", "/news", "", "", "", "");
        // After closing, a new show joins the base URL and path into the loaded address.
        assertEquals("https://example.com/news", shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeServesTokensAndOpensUrlsOnlyOnTheBaseOrigin() {
        start();
        activity.java_showWebView("Close", "https://example.com:8443", "/account", "", "user-token", "site-token", "");
        // Each address differs from the base in one part only (host, port or scheme), and each
        // counts as another origin.
        for (String elsewhere : new String[] {"https://evil.example:8443/a", "https://example.com/a", "http://example.com:8443/a"}) {
            pageStarted(elsewhere);
            assertEquals("", bridge().getUserToken());
            assertEquals("", bridge().getSiteToken());
            bridge().openUrl("/shop");
            assertNull(shadowOf(activity).getNextStartedActivity());
        }
        pageStarted("https://example.com:8443/account");
        assertEquals("user-token", bridge().getUserToken());
        assertEquals("site-token", bridge().getSiteToken());
        bridge().openUrl("/shop");
        // The relative "/shop" is resolved against the base, keeping the 8443 port.
        assertEquals("https://example.com:8443/shop", shadowOf(activity).getNextStartedActivity().getDataString());

        activity.webViewCloseButton.performClick();
        showInlineHtml();
        // With inline HTML the earlier base origin no longer counts. A data: page is where the
        // user token is given.
        pageStarted("https://example.com:8443/account");
        assertEquals("", bridge().getUserToken());
        pageStarted("data:text/html;base64,PHA+aGk8L3A+");
        assertEquals("user-token", bridge().getUserToken());
    }

    @Test
    public void bridgeFlagsDecideTheResultInOrderAndOnFinishClosesWithState2() {
        start();
        showInlineHtml();
        bridge().submittedTvPoll();
        bridge().completedAccount();
        bridge().onFinish("done");
        // Only completedAccount is named, though submittedTvPoll was set first. onFinish closes
        // with 2 and clears webView.
        assertEquals(Arrays.asList(2, "{\"completedAccount\":true}"), last("nativeWebViewResult"));
        assertNull(activity.webView);

        showInlineHtml();
        bridge().submittedTvPoll();
        activity.webViewCloseButton.performClick();
        // The new view starts without the earlier completedAccount flag, and the close button
        // gives 1.
        assertEquals(Arrays.asList(1, "{\"submittedTvPoll\":true}"), last("nativeWebViewResult"));

        showInlineHtml();
        bridge().completedAccount();
        bridge().submittedRaffleTicket();
        activity.webViewCloseButton.performClick();
        assertEquals(Arrays.asList(1, "{\"submittedRaffleTicket\":true}"), last("nativeWebViewResult"));
    }

    @Test
    public void httpAuthProceedsWithUserAndPasswordOrCancels() {
        start();
        List<String> answers = new ArrayList<>();
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answers.add(user + "/" + password);
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        // "marv:s3cret" is split at the colon into user and password, and an empty string cancels.
        // Each view is closed so that the next show is not ignored.
        for (String auth : new String[] {"marv:s3cret", ""}) {
            activity.java_showWebView("Close", "https://example.com", "/", "", "", "", auth);
            shadowOf(activity.webView).getWebViewClient().onReceivedHttpAuthRequest(activity.webView, handler, "example.com", "members");
            activity.webViewCloseButton.performClick();
        }
        assertEquals(Arrays.asList("marv/s3cret", "cancel"), answers);
    }

    @Test
    public void externalActionsOpenShareOrCopyAndThePasteboardReadsBack() {
        start();
        assertEquals("", activity.javaGetPasteboard());
        activity.javaStartExternalAction(1, "https://example.com/shop", "");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/shop", view.getDataString());
        activity.javaStartExternalAction(2, "Play marbles with me", "");
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Play marbles with me", share.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("text/plain", share.getType());

        activity.javaStartExternalAction(3, "https://example.com/invite", "Link copied");
        // Action 3 copies its text to the pasteboard and shows the third argument as a toast.
        assertEquals("https://example.com/invite", activity.javaGetPasteboard());
        assertEquals("Link copied", ShadowToast.getTextOfLatestToast());
        activity.javaStartExternalAction(4, "https://example.com/other", "Other");
        // Action 4 starts nothing and leaves the pasteboard as it was.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("https://example.com/invite", activity.javaGetPasteboard());
    }
}
