package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

public class StartTest extends MarblesTestBase {
    @Test
    public void nativeOnCreateGetsManifestVersionPackageAndFirstStartOnlyOnce() {
        start();
        List<Object> first = last("nativeOnCreate");
        assertEquals(Arrays.asList(1, 0, 1), first.subList(11, 14));
        assertEquals("com.example.marbles", first.get(15));
        assertEquals(true, first.get(8));

        controller.pause().stop().destroy();
        start();
        assertEquals(false, last("nativeOnCreate").get(8));
    }
}
