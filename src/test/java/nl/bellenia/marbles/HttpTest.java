/*
 * Drives javaUrlRequest against a local MockWebServer and checks both the request that is sent and
 * the result delivered to nativeUrlRequestResult. Requests run off the main thread. result() polls
 * through await, which also drains the main looper, until a result with the wanted id has been
 * recorded, and then returns its arguments. The server is started before start(), so it is already
 * listening when the activity comes up.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;

public class HttpTest extends MarblesTestBase {
    /**
     * JUnit creates a new instance for each test, so responses queued in one test stay out of
     * every other.
     */
    private final MockWebServer server = new MockWebServer();

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; url() builds addresses on that port.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        start();
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    /** Waits for the result of that request: id, success, status, text, bytes. */
    private static List<Object> result(int requestId) throws InterruptedException {
        await(() -> calls("nativeUrlRequestResult").stream().anyMatch(args -> args.get(0).equals(requestId)));
        // await returns only after a match exists, so findFirst always has a value here.
        return calls("nativeUrlRequestResult").stream().filter(args -> args.get(0).equals(requestId)).findFirst().get();
    }

    @Test
    public void requestsCarryMethodHeadersAuthAndBody() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200).setBody("[1,2]"));
        // Arguments: request id, url, method, header JSON, basic-auth credentials, body, and
        // whether the response comes back as bytes.
        activity.javaUrlRequest(1, url("/scores"), "GET", "{\"X-Level\":3}", "", "", false);
        RecordedRequest get = server.takeRequest();
        assertEquals("GET /scores HTTP/1.1", get.getRequestLine());
        assertEquals("3", get.getHeader("X-Level"));
        assertEquals(activity.userAgent, get.getHeader("User-Agent"));
        // subList(0, 4) leaves out the byte slot, which is checked only for the binary request.
        assertEquals(Arrays.asList(1, true, 200, "[1,2]"), result(1).subList(0, 4));

        server.enqueue(new MockResponse().setResponseCode(201).setBody("{\"id\":7}"));
        activity.javaUrlRequest(2, url("/scores"), "POST", "", "user:secret", "{\"score\":9}", false);
        RecordedRequest post = server.takeRequest();
        assertEquals("POST", post.getMethod());
        assertEquals("{\"score\":9}", post.getBody().readUtf8());
        // Credentials go out as a Basic header holding their Base64 form without line breaks.
        assertEquals("Basic " + Base64.encodeToString("user:secret".getBytes(), Base64.NO_WRAP),
            post.getHeader("Authorization"));
        assertEquals(Arrays.asList(2, true, 201, "{\"id\":7}"), result(2).subList(0, 4));

        server.enqueue(new MockResponse().setResponseCode(202).setBody("{}"));
        activity.javaUrlRequest(3, url("/scores/7"), "DELETE", "", "", "{}", false);
        assertEquals("DELETE", server.takeRequest().getMethod());
        assertEquals(true, result(3).get(1));

        // A response with no status set defaults to 200 in MockWebServer.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[] {0, 1, 2})));
        activity.javaUrlRequest(4, url("/avatar.png"), "GET", "", "", "", true);
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) result(4).get(4));
    }

    @Test
    public void otherStatusesBadBodiesAndRefusedConnectionsFail() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("{\"error\":\"gone\"}"));
        activity.javaUrlRequest(1, url("/a"), "GET", "", "", "", false);
        assertEquals(Arrays.asList(1, false, 404, "{\"error\":\"gone\"}"), result(1).subList(0, 4));

        // A 200 whose body is not JSON fails, and the exception's text lands in the text slot.
        server.enqueue(new MockResponse().setBody("hello"));
        activity.javaUrlRequest(2, url("/b"), "GET", "", "", "", false);
        assertTrue(((String) result(2).get(3)).startsWith("JSONException"));

        // An empty body is a separate failure, reported with status 200 and a fixed message.
        server.enqueue(new MockResponse().setBody(""));
        activity.javaUrlRequest(3, url("/c"), "GET", "", "", "", false);
        assertEquals(Arrays.asList(3, false, 200, "responseBody.length() == 0"), result(3).subList(0, 4));

        String refused = url("/d");
        // Shutting down after taking the URL makes the port refuse connections, so the request
        // fails before any status is received.
        server.shutdown();
        activity.javaUrlRequest(4, refused, "GET", "", "", "", false);
        assertEquals(false, result(4).get(1));
        assertTrue(((String) result(4).get(3)).contains("ConnectException"));
    }

    @Test
    public void badHeaderJsonAndUnknownMethodSendNothing() throws Exception {
        // Header text that is not valid JSON and the PATCH method are both turned away before
        // anything is sent.
        activity.javaUrlRequest(1, url("/a"), "GET", "{not json", "", "", false);
        activity.javaUrlRequest(2, url("/a"), "PATCH", "", "", "{}", false);
        // A dropped request produces no callback to wait for, so the test pauses a fixed 200 ms
        // before checking that neither the server nor the native side saw a call.
        Thread.sleep(200);
        assertEquals(0, server.getRequestCount());
        assertEquals(0, count("nativeUrlRequestResult"));
    }
}
