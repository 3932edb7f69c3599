/*
 * Robolectric tests for the path from the launcher through the crop screen to the editor, and for
 * BitmapLoader. pickAndCrop presses ATop's pick button, answers the picker with a Uri and builds
 * the ACrop that the launcher started. done presses crop_done and checks the editor intent. The
 * crop rectangle and original size are read back from default shared preferences through stored.
 * EditorLoadTest reuses pickAndCrop and done, which is why they are static.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.blur.camera.photo.beauty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class CropFlowTest {

    /**
     * The application's default preferences, the same store the activities write the crop values
     * to.
     */
    private final SharedPreferences sp =
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * From the launcher: the picker's Uri is stored and the crop screen opens with the image.
     */
    static ACrop pickAndCrop(Uri uri) {
        ATop top = TestSupport.startTop();
        top.findViewById(R.id.top_pick).performClick();
        // Must follow the click, because the answer goes to the picker request that the click
        // started.
        Intent pick = TestSupport.answerPick(top, uri);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        assertEquals("image/*", pick.getType());
        // The activity started after the answered picker must be the crop screen.
        Intent next = shadowOf(top).getNextStartedActivity();
        assertEquals(ACrop.class.getName(), next.getComponent().getClassName());
        // setup runs the activity through create, start and resume, so the crop view is laid out
        // before it is measured.
        return Robolectric.buildActivity(ACrop.class, next).setup().get();
    }

    static CropView cropView(ACrop crop) {
        // The crop view is the first child of crop_frame; this cast fails if the layout puts
        // something else first.
        return (CropView) ((FrameLayout) crop.findViewById(R.id.crop_frame)).getChildAt(0);
    }

    /**
     * Presses done and checks that the editor opens for the cropped image.
     */
    static Intent done(ACrop crop) {
        crop.findViewById(R.id.crop_done).performClick();
        Intent next = shadowOf(crop).getNextStartedActivity();
        assertEquals(AEdit.class.getName(), next.getComponent().getClassName());
        // The default is false, so a missing extra fails the check.
        assertTrue(next.getBooleanExtra("From_ACropActivity_Cropped", false));
        assertTrue(crop.isFinishing());
        return next;
    }

    private int stored(int key) {
        // -1 tells an absent key apart from a stored 0.
        return sp.getInt(RuntimeEnvironment.getApplication().getString(key), -1);
    }

    private static void touch(CropView view, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Each event gets equal down and event times. recycle returns it to the pool once dispatch
        // is done.
        MotionEvent event = MotionEvent.obtain(t, t, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    @Test
    public void draggingTheRightEdgeInCropsNarrower() throws Exception {
        ACrop crop = pickAndCrop(TestSupport.photo("wide", 1200, 800, 0));
        CropView view = cropView(crop);
        // Guards that a 100 px drag stays inside the view.
        assertTrue(view.getMeasuredWidth() > 200);

        // The image fills 20 .. width - 20; grab its right edge halfway down and drag it in.
        float right = view.getMeasuredWidth() - 20;
        float middle = view.getMeasuredHeight() / 2f;
        touch(view, MotionEvent.ACTION_DOWN, right, middle);
        touch(view, MotionEvent.ACTION_MOVE, right - 60, middle);
        touch(view, MotionEvent.ACTION_MOVE, right - 100, middle);
        touch(view, MotionEvent.ACTION_UP, right - 100, middle);
        done(crop);

        // Dragging only the right edge keeps left at 0 and the full 800 height.
        assertEquals(0, stored(R.string.set_cropped_left));
        assertEquals(800, stored(R.string.set_cropped_height));
        int width = stored(R.string.set_cropped_width);
        // The drag narrows the crop, but by an amount that depends on the display scale, so only a
        // range is checked.
        assertTrue("width " + width, width > 500 && width < 1200);
        // With left at 0, the right edge equals the width.
        assertEquals(width, stored(R.string.set_cropped_right));
    }

    @Test
    public void squareAspectStoresASquare() throws Exception {
        ACrop crop = pickAndCrop(TestSupport.photo("wide", 1200, 800, 0));
        // The button tagged "11" picks a 1:1 aspect.
        crop.getWindow().getDecorView().findViewWithTag("11").performClick();
        done(crop);

        assertEquals(800, stored(R.string.set_cropped_height));
        assertEquals(800, stored(R.string.set_cropped_width), 1);
        // A centred 800 square in a 1200-wide image starts at (1200 - 800) / 2 = 200, with 1
        // allowed for rounding.
        assertEquals(200, stored(R.string.set_cropped_left), 1);
    }

    @Test
    public void exifRotatedImageStoresUprightSizeAndRectInStoredAxes() throws Exception {
        // Stored 1200 x 800, shown upright as 800 x 1200.
        ACrop crop = pickAndCrop(TestSupport.photo("turned", 1200, 800, 6));
        // Orientation 6 is stored as 90 degrees, with width and height swapped to the upright 800
        // x 1200.
        assertEquals(800, stored(R.string.set_original_width));
        assertEquals(1200, stored(R.string.set_original_height));
        assertEquals(90, stored(R.string.set_original_orientation));

        // The upright square 0..800 x 200..1000 is 200..1000 x 0..800 of the stored image.
        crop.getWindow().getDecorView().findViewWithTag("11").performClick();
        done(crop);
        // The upright square spans rows 200..1000. These map to stored columns 200..1000 and
        // stored rows 0..800.
        assertEquals(200, stored(R.string.set_cropped_left), 1);
        assertEquals(0, stored(R.string.set_cropped_top));
        assertEquals(1000, stored(R.string.set_cropped_right), 1);
        assertEquals(800, stored(R.string.set_cropped_bottom));
    }

    @Test
    public void unreadableImageShowsTheMessageAndReturnsToTop() {
        ACrop crop = pickAndCrop(Uri.fromFile(new File("/no/such/photo.jpg")));

        // The crop screen shows error_load_img_for_top and finishes itself.
        assertEquals(crop.getString(R.string.error_load_img_for_top), ShadowToast.getTextOfLatestToast());
        assertTrue(crop.isFinishing());
    }

    @Test
    public void cancelledPickStaysOnTop() {
        ATop top = TestSupport.startTop();
        top.findViewById(R.id.top_pick).performClick();
        TestSupport.answerPick(top, null);

        // Drains every started intent, and none may target ACrop. String.valueOf also copes with a
        // null component.
        for (Intent next; (next = shadowOf(top).getNextStartedActivity()) != null; ) {
            assertFalse(String.valueOf(next.getComponent()).contains("ACrop"));
        }
        assertFalse(top.isFinishing());
        // A cancelled pick leaves no image Uri stored.
        assertFalse(ImageUriPrefs.isEnabled(top));
    }

    @Test
    public void loaderSubsamplesToTheLongestSideAndFailsWithNull() throws Exception {
        Bitmap bitmap = BitmapLoader.load(RuntimeEnvironment.getApplication(),
                TestSupport.photo("big", 1200, 800, 0), 500);
        assertNotNull(bitmap);
        // The longest side, 1200, is scaled to 500. The height becomes 800 * 500 / 1200 = 333.3,
        // checked within 1.
        assertEquals(500, bitmap.getWidth());
        assertEquals(333, bitmap.getHeight(), 1);
        // Loading also records the original width in preferences.
        assertEquals(1200, stored(R.string.set_original_width));

        // An unreadable Uri returns null rather than throwing.
        assertNull(BitmapLoader.load(RuntimeEnvironment.getApplication(),
                Uri.fromFile(new File("/no/such/photo.jpg")), 500));
    }
}
