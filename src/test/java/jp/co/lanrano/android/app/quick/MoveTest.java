/*
 * Robolectric tests for the editor's move mode on a 300 x 200 photo: dragging, pinching, zoom
 * buttons, turning and centring. A last test checks that a stroke made after closing move mode
 * paints the image pixels shown under the finger. shown finds the bounding box of every
 * non-transparent screen pixel, and most checks compare that box before and after a gesture. The
 * @Before step clicks edit_move, so each test starts in move mode.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.blur.camera.photo.beauty.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The 300 x 200 photo shows as 320 x 213 in the middle of the 320 x 300 view.
 */
@RunWith(RobolectricTestRunner.class)
public class MoveTest {

    private AEdit edit;
    private GraffitiView view;
    private Bitmap loaded;

    @Before
    public void openInMoveMode() throws Exception {
        edit = TestSupport.openEditor(TestSupport.photo("move", 300, 200, 0));
        view = TestSupport.view(edit);
        loaded = view.getSaveImg();
        TestSupport.click(edit, R.id.edit_move);
    }

    /**
     * Where the view shows the image: the box of its drawn pixels.
     */
    private Rect shown() {
        Bitmap shot = TestSupport.shot(view);
        // The box starts inverted, so the first union sets it. If nothing is drawn, it is returned
        // inverted.
        Rect box = new Rect(shot.getWidth(), shot.getHeight(), 0, 0);
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                // The unsigned shift leaves just the alpha byte; any alpha above 0 counts as
                // drawn.
                if (shot.getPixel(x, y) >>> 24 != 0) {
                    box.union(x, y, x + 1, y + 1);
                }
            }
        }
        return box;
    }

    @Test
    public void dragShiftsTheShownImageAndPaintsNothing() {
        Rect before = shown();
        // The finger moves from (100, 150) to (150, 180), a net shift of 50 right and 30 down.
        TestSupport.stroke(view, 100, 150, 120, 160, 150, 180, 150, 180);

        Rect after = shown();
        assertEquals(before.height(), after.height());
        assertEquals(before.top + 30, after.top);
        // The image already spans the full 320 px width, so its shifted right edge is clipped at
        // 320.
        assertEquals(Math.min(320, before.right + 50), after.right);
        assertEquals(0, view.getListSize());
        // Moving records no stroke and leaves the save image as loaded.
        assertTrue(loaded.sameAs(view.getSaveImg()));
    }

    /**
     * Two fingers on screen row 150, symmetric about x 160, from one distance apart to another.
     */
    private void pinch(float from, float to) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].y = 150;
        }
        // Puts pointer index 1 into the action, so the second finger is the one going down or up.
        int pointerDown = MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int pointerUp = MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        int[] actions = { MotionEvent.ACTION_DOWN, pointerDown, MotionEvent.ACTION_MOVE, pointerUp };
        float[] distances = { from, from, to, to };
        long t = SystemClock.uptimeMillis();
        for (int step = 0; step < 4; step++) {
            // The fingers sit symmetrically about x 160, at the given distance apart.
            coords[0].x = 160 - distances[step] / 2;
            coords[1].x = 160 + distances[step] / 2;
            // The first event carries one pointer and the later ones two.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step, actions[step], step == 0 ? 1 : 2,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        TestSupport.idle();
    }

    @Test
    public void pinchAndZoomInScaleTheShownImage() {
        int height = shown().height();
        pinch(120, 60);
        // Halving the finger distance from 120 to 60 halves the shown height, within 2.
        assertEquals(height / 2f, shown().height(), 2);

        TestSupport.click(edit, R.id.move_btn_zoom_in);
        // Zoom in after the pinch gives 0.6 of the original height, which is 1.2 times the pinched
        // half.
        assertEquals(height * 0.6f, shown().height(), 2);
    }

    @Test
    public void rotateTurnsItAQuarterTurn() {
        TestSupport.click(edit, R.id.move_btn_angle);

        Rect box = shown();
        // Turned, the photo is 200 wide and 300 tall, which fills the 300 px view height.
        assertEquals(200, box.width(), 1);
        assertEquals(300, box.height(), 1);
        // The photo's top left (no red, no green) is now at the top right.
        int corner = TestSupport.shot(view).getPixel(box.right - 3, box.top + 3);
        assertTrue((corner >> 16 & 0xff) < 20 && (corner >> 8 & 0xff) < 20);
    }

    @Test
    public void centreBringsItBack() {
        Rect before = shown();
        TestSupport.stroke(view, 100, 150, 60, 100, 40, 90);
        TestSupport.click(edit, R.id.move_btn_center_up);

        // After a drag, centring restores exactly the box from before the drag.
        assertEquals(before, shown());
    }

    @Test
    public void afterClosingAStrokePaintsThePixelsShownUnderIt() {
        TestSupport.click(edit, R.id.move_btn_angle);
        TestSupport.click(edit, R.id.move_btn_zoom_out);
        TestSupport.stroke(view, 200, 200, 180, 190, 170, 180);
        // Closing move mode makes the next stroke paint instead of pan.
        TestSupport.click(edit, R.id.move_btn_close);
        Rect box = shown();

        // Turned clockwise: screen across the box is image rows upwards, screen down is columns.
        float sx = 150;
        float sy = 120;
        // Maps the screen point into the turned image. For a box spanning x 60..260 and y 0..300,
        // imageX = 120 / 300 * 300 = 120 and imageY = (260 - 150) / 200 * 200 = 110.
        int imageX = (int) ((sy - box.top) / box.height() * 300);
        int imageY = (int) ((box.right - sx) / box.width() * 200);
        TestSupport.stroke(view, sx, sy, sx + 1, sy);

        Bitmap image = view.getSaveImg();
        // Near the stroke the painted row is smooth, while the same stretch of the loaded photo
        // was rough.
        assertTrue(TestSupport.roughness(image, imageY, imageX - 6, imageX + 6) < 15);
        assertTrue(TestSupport.roughness(loaded, imageY, imageX - 6, imageX + 6) > 25);
        // Picks a column on the far side of the row from the stroke, which must keep its loaded
        // colour.
        int farX = imageX > 150 ? 10 : 290;
        assertEquals(loaded.getPixel(farX, imageY), image.getPixel(farX, imageY));
    }
}
