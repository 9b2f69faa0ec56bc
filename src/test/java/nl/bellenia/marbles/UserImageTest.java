/*
 * Checks the image pick round trip. java_pickImage starts a chooser for a result, wrapping a
 * GET_CONTENT request for images, and the picked content reaches nativeSetUserImage. A cancelled
 * pick sends nothing.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class UserImageTest extends MarblesTestBase {
    @Test
    public void pickedImageReachesNativeSetUserImageAsPng() {
        start();
        activity.java_pickImage("Choose a marble");
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        assertEquals("Choose a marble", chooser.intent.getStringExtra(Intent.EXTRA_TITLE));
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());

        // A 3 by 2 PNG is served from a registered content URI, so the result can be checked by
        // decoding what the game received and comparing sizes.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/picked/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png.toByteArray()));
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(uri));

        // The bytes are decoded as an image file, so they must be a whole encoded picture, not raw
        // pixels.
        byte[] received = (byte[]) last("nativeSetUserImage").get(0);
        Bitmap image = BitmapFactory.decodeByteArray(received, 0, received.length);
        assertEquals(3, image.getWidth());
        assertEquals(2, image.getHeight());
    }

    @Test
    public void cancelledPickReachesNothing() {
        start();
        activity.java_pickImage("Choose a marble");
        IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result with no data intent must not reach the game at all.
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_CANCELED, null);
        assertNull(last("nativeSetUserImage"));
    }
}
