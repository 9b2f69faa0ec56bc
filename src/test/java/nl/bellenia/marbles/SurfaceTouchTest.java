/*
 * Checks the surface handoff, the immersive flags, the orientation lock, and touch forwarding. The
 * activity's surface callbacks are copied from the view's fake holder to one that returns a real
 * Surface, so size changes can be fed in directly. Touch events are built with explicit pointer
 * ids and dispatched to the surface view, which is the first child of the root layout.
 */
package nl.bellenia.marbles;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.SurfaceTexture;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;
import android.view.MotionEvent.PointerProperties;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowSurfaceView.FakeSurfaceHolder;

import java.util.Arrays;

public class SurfaceTouchTest extends MarblesTestBase {
    private SurfaceView surfaceView() {
        return (SurfaceView) rootLayout().getChildAt(0);
    }

    @Test
    public void onlyLandscapeSurfacesReachTheGameAndLandscapeStaysLocked() {
        start();
        // the callbacks that MarblesMain registered, on a holder that has a surface as a device's does
        Surface surface = new Surface(new SurfaceTexture(0));
        FakeSurfaceHolder holder = new FakeSurfaceHolder() {
            @Override
            public Surface getSurface() {
                return surface;
            }
        };
        // Registers the activity's own callbacks on the new holder.
        shadowOf(surfaceView()).getFakeSurfaceHolder().getCallbacks().forEach(holder::addCallback);
        // 800 wide by 480 high is landscape and is passed on; the 480 by 800 change that follows
        // is portrait and is not, so the count stays at 1.
        holder.emitSurfaceChanged(0, 800, 480);
        assertSame(surface, last("nativeSetSurface").get(0));
        holder.emitSurfaceChanged(0, 480, 800);
        assertEquals(1, count("nativeSetSurface"));
        // Destroying the surface passes null to nativeSetSurface.
        holder.getCallbacks().forEach(callback -> callback.surfaceDestroyed(holder));
        assertNull(last("nativeSetSurface").get(0));

        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // Masking keeps only the three immersive bits, so other flags on the view do not affect
        // the check.
        assertEquals(hidden, surfaceView().getSystemUiVisibility() & hidden);
        // The orientation request is cleared and then a portrait configuration is delivered; the
        // activity requests landscape again.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        Configuration portrait = new Configuration(activity.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        controller.configurationChange(portrait);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
    }

    private static MotionEvent touch(int action, int flags, int... idXY) {
        // idXY holds id, x, y triples: 3, 10, 20 is one pointer with id 3 at (10, 20), and six
        // values make two pointers.
        int pointers = idXY.length / 3;
        PointerProperties[] properties = new PointerProperties[pointers];
        PointerCoords[] coords = new PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new PointerProperties();
            properties[i].id = idXY[3 * i];
            coords[i] = new PointerCoords();
            coords[i].x = idXY[3 * i + 1];
            coords[i].y = idXY[3 * i + 2];
        }
        // The other obtain arguments are fixed zeros and ones, so only action, pointers and flags
        // differ between events.
        return MotionEvent.obtain(0, 0, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, flags);
    }

    @Test
    public void touchesReachTheGameWithPointerIdsAndCoordinates() {
        start();
        SurfaceView view = surfaceView();
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 3, 10, 20));
        assertEquals(Arrays.asList(3, 10, 20), last("handleInputDown"));
        // A move with two pointers gives one handleInputMove call per pointer, in pointer index
        // order.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 3, 11, 21, 4, 50, 60));
        assertEquals(Arrays.asList(3, 11, 21), calls("handleInputMove").get(0));
        assertEquals(Arrays.asList(4, 50, 60), calls("handleInputMove").get(1));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 0, 3, 12, 22));
        assertEquals(Arrays.asList(3, 12, 22), last("handleInputUp"));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 3, 12, 22));
        assertEquals(1, count("handleInputCancel"));

        // A down flagged as passing through an obscuring window is dropped, so the down count
        // stays at 1.
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, MotionEvent.FLAG_WINDOW_IS_OBSCURED, 5, 1, 1));
        assertEquals(1, count("handleInputDown"));
    }
}
