/*
 * Checks the deflate and inflate helpers and the key-value storage of MarblesMain. The compression
 * calls are fed from ShadowMarblesMain.fillData and leave their output in readData. They return 0
 * on success and -1 when the input is missing or is not deflate data. Stored values are checked
 * twice: they are read back at once, and they must reach the next start, where saved app data,
 * locale map and branding id arrive as arguments 16 to 18 of nativeOnCreate.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import nl.bellenia.host.ShadowMarblesMain;

import org.junit.Test;

import java.util.Arrays;

public class CompressionAndStorageTest extends MarblesTestBase {
    @Test
    public void deflatedBytesInflateBackAndMissingOrBadDataGivesMinusOne() {
        start();
        byte[] original = "marble marble marble marble marble".getBytes();
        ShadowMarblesMain.fillData = original;
        assertEquals(0, activity.javaDeflate(original.length));
        byte[] compressed = ShadowMarblesMain.readData;
        ShadowMarblesMain.fillData = compressed;
        assertEquals(0, activity.javaInflate(compressed.length));
        assertArrayEquals(original, ShadowMarblesMain.readData);

        // six bytes deflate to more than six
        byte[] shortInput = "marble".getBytes();
        ShadowMarblesMain.fillData = shortInput;
        assertEquals(0, activity.javaDeflate(shortInput.length));
        // The deflated output is longer than its input and is fed back whole, so inflate must
        // accept a compressed length larger than the original.
        ShadowMarblesMain.fillData = ShadowMarblesMain.readData;
        assertEquals(0, activity.javaInflate(ShadowMarblesMain.fillData.length));
        assertArrayEquals(shortInput, ShadowMarblesMain.readData);

        ShadowMarblesMain.fillData = new byte[0];
        // With no bytes supplied, a request for 10 bytes gives -1.
        assertEquals(-1, activity.javaDeflate(10));
        ShadowMarblesMain.fillData = "not deflate data".getBytes();
        assertEquals(-1, activity.javaInflate(16));
    }

    @Test
    public void storedValuesReadBackAndReachTheNextStart() {
        start();
        assertTrue(activity.javaSetSharedPrefsString("nickname", "Marv"));
        assertEquals("Marv", activity.javaGetSharedPrefsString("nickname"));
        // An unknown key reads as an empty string.
        assertEquals("", activity.javaGetSharedPrefsString("unknown"));
        activity.javaSavePreferenceAudio(1, 0);
        assertEquals(1, activity.javaLoadPreferenceAudioEffects());
        assertEquals(0, activity.javaLoadPreferenceAudioMusic());
        activity.javaSaveAppData("{\"level\":3}");
        activity.javaSaveLocaleMap("nl=Knikkers");
        activity.javaSaveCustomBrandingId("brand7");

        // Full teardown; the fresh activity then receives the persisted values at its create.
        controller.pause().stop().destroy();
        start();
        assertEquals(Arrays.asList("{\"level\":3}", "nl=Knikkers", "brand7"), last("nativeOnCreate").subList(16, 19));
    }
}
