/*
 * Robolectric tests with native graphics. The first opens Testbh and drags a finger across its
 * image view. It checks that a red stroke is drawn along the path and that a pixel off the path
 * stays empty, then lifts the finger repeatedly and follows the layout_bi background through its
 * corner colours. The second test only checks that TestActivity opens.
 */
package com.zj0579.cunlei.yxxj;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestbhTest {

    /**
     * Down time, event time and meta state are all 0; dispatchTouchEvent hands the event to
     * whatever touch handling the view has.
     */
    private static void touch(ImageView view, int action, float x, float y) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void dragDrawsAndLiftingStepsThroughFourBackgrounds() {
        Testbh activity = Robolectric.buildActivity(Testbh.class).setup().get();
        // Runs the work that setup posted to the main looper, so the view is ready before the
        // first touch.
        shadowOf(Looper.getMainLooper()).idle();
        ImageView image = activity.findViewById(R.id.iv_image);
        touch(image, MotionEvent.ACTION_DOWN, 10, 10);
        touch(image, MotionEvent.ACTION_MOVE, 90, 10);
        // The cast needs the view to hold a BitmapDrawable; any other drawable throws
        // ClassCastException.
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(Color.RED, bitmap.getPixel(50, 10));
        // 0 is a fully transparent pixel. The point (50, 60) lies 50 pixels below the stroke drawn
        // along y = 10.
        assertEquals(0, bitmap.getPixel(50, 60));

        // The corner colours of the placeholders bihua2, bihua3, bihua4, then bihua again.
        int[] expected = {0xFFDCEDC8, 0xFFB3E5FC, 0xFFF8BBD0, 0xFFFFF9C4};
        for (int corner : expected) {
            // Each lift is expected to move the background one step. The four assertions cover a
            // full cycle and its return to the first image.
            touch(image, MotionEvent.ACTION_UP, 90, 10);
            assertEquals(corner, ((BitmapDrawable) activity.layout_bi.getBackground()).getBitmap().getPixel(0, 0));
        }
    }

    @Test
    public void testActivityOpens() {
        assertNotNull(Robolectric.buildActivity(TestActivity.class).setup().get().findViewById(android.R.id.content));
    }
}
