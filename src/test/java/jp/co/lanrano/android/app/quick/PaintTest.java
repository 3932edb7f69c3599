/*
 * Robolectric tests of brush painting: each test opens the editor on a generated 300 x 200 photo
 * and keeps the view's save image from before any touch. It then drives touches, button clicks and
 * history calls and compares the resulting save image with that reference. Strokes are placed
 * through the screen-to-image mapping in the class comment. Blur is read as TestSupport.roughness
 * of the blue channel, whose 4 px squares make an untouched row rough.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.blur.camera.photo.beauty.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.HashSet;

/**
 * The 300 x 200 photo shows 320 x 213 in the 320 x 300 view, at 1.0667 screen pixels an image
 * pixel, from screen y 43.3: screen y 150 is image y 100. Strokes are 50 screen pixels wide.
 */
@RunWith(RobolectricTestRunner.class)
public class PaintTest {

    private AEdit edit;
    private GraffitiView view;
    private Bitmap loaded;

    @Before
    public void open() throws Exception {
        // Orientation 0 writes no exif tag, and openEditor returns only after the editor's load
        // has finished, so the view and its image exist.
        edit = TestSupport.openEditor(TestSupport.photo("paint", 300, 200, 0));
        view = TestSupport.view(edit);
        loaded = view.getSaveImg();
    }

    /**
     * Counts the distinct colour values in the size by size square whose top left is (left, top);
     * a flat mosaic cell adds one value, the photo's gradient and squares many, so a 20 square
     * counts from 1 to 400.
     */
    private static int distinctColours(Bitmap image, int left, int top, int size) {
        HashSet<Integer> colours = new HashSet<Integer>();
        for (int y = top; y < top + size; y++) {
            for (int x = left; x < left + size; x++) {
                colours.add(image.getPixel(x, y));
            }
        }
        return colours.size();
    }

    /**
     * Down at screen x 40, two moves, up at x 280, all at one screen y; at 1.0667 screen pixels an
     * image pixel that is image x 37.5 to 262.5, and the 50 px brush reaches about 23 image pixels
     * further each side, so the measured x 60 to 220 lies well inside.
     */
    private void strokeAcross(float screenY) {
        TestSupport.stroke(view, 40, screenY, 120, screenY, 200, screenY, 280, screenY);
    }

    @Test
    public void blurStrokeSoftensUnderItAndLeavesTheRest() {
        strokeAcross(150);
        Bitmap image = view.getSaveImg();

        // Row 100 must start rough, or a low value after the stroke would prove nothing.
        assertTrue(TestSupport.roughness(loaded, 100, 60, 220) > 25);
        assertTrue(TestSupport.roughness(image, 100, 60, 220) < 20);
        // Row 90 is 10 image rows off the stroke's centre, inside its half width of about 23, so
        // it is blurred too.
        assertTrue(TestSupport.roughness(image, 90, 60, 220) < 20);
        // Rows 40 and 160 lie 60 rows from the centre, outside the brush, and every seventh column
        // there must keep its loaded value exactly.
        for (int x = 0; x < 300; x += 7) {
            assertEquals(loaded.getPixel(x, 40), image.getPixel(x, 40));
            assertEquals(loaded.getPixel(x, 160), image.getPixel(x, 160));
        }
    }

    /**
     * Paints the effect chosen in the effect menu at level 5 and at level 1, each on the loaded
     * image, and returns the two images. The level button steps the level: 3, 4, 5, 1, 2 and so on.
     */
    private Bitmap[] paintAtLevels(int effectButton, int pressesTo5) {
        TestSupport.click(edit, R.id.img_menu);
        TestSupport.click(edit, effectButton);
        for (int i = 0; i < pressesTo5; i++) {
            TestSupport.click(edit, R.id.img_blursize);
        }
        strokeAcross(150);
        Bitmap level5 = view.getSaveImg();
        // Undoing the level 5 stroke lets the level 1 stroke be painted on the loaded image, so
        // the two results are comparable.
        view.undo();
        TestSupport.click(edit, R.id.img_blursize);
        strokeAcross(150);
        Bitmap level1 = view.getSaveImg();
        view.undo();
        return new Bitmap[] { level1, level5 };
    }

    @Test
    public void eachMosaicMakesFlatCellsOfItsShapeLargerAtLevel5() {
        int[] buttons = { R.id.img_effect_p_mosa, R.id.img_effect_p_mosa2,
                R.id.img_effect_p_mosa_tra, R.id.img_effect_p_mosa_hon };
        Bitmap[][] images = new Bitmap[4][];
        for (int i = 0; i < 4; i++) {
            // The first effect reaches level 5 from 3 in two presses; each call ends at level 1,
            // from which four presses reach 5.
            images[i] = paintAtLevels(buttons[i], i == 0 ? 2 : 4);
            // Level 5 must leave fewer than a quarter of the distinct colours that level 1 leaves
            // in the 20 px square at image (90, 90), inside the stroke.
            assertTrue(distinctColours(images[i][1], 90, 90, 20)
                    < distinctColours(images[i][0], 90, 90, 20) / 4);
        }
        // Level 5 cells are 10 px: squares, bricks of 20 x 10, squares halved along a diagonal,
        // and hexagons of radius 10 around (103.9, 90).
        Bitmap square = images[0][1];
        // (100, 100) and (109, 109) are opposite corners of one cell and (110, 100) is the first
        // pixel of the next, so cells start at multiples of 10.
        assertEquals(square.getPixel(100, 100), square.getPixel(109, 109));
        assertNotEquals(square.getPixel(100, 100), square.getPixel(110, 100));
        Bitmap brick = images[1][1];
        assertEquals(brick.getPixel(100, 100), brick.getPixel(119, 109));
        // Both ends of the row 100 brick share a colour while row 110 changes between x 100 and
        // 119, so the next row of bricks is set off from the one above.
        assertNotEquals(brick.getPixel(100, 110), brick.getPixel(119, 110));
        Bitmap triangle = images[2][1];
        // (105, 101) and (108, 102) lie above the diagonal from (100, 100) to (109, 109) and (101,
        // 105) below it, so the two halves must differ.
        assertEquals(triangle.getPixel(105, 101), triangle.getPixel(108, 102));
        assertNotEquals(triangle.getPixel(105, 101), triangle.getPixel(101, 105));
        Bitmap hexagon = images[3][1];
        // From the centre, (104, 99) is 9 below and (96, 90) 7.9 to the left, both inside radius
        // 10, while (114, 90) is 10.1 to the right and falls in a neighbour.
        assertEquals(hexagon.getPixel(104, 90), hexagon.getPixel(104, 99));
        assertEquals(hexagon.getPixel(104, 90), hexagon.getPixel(96, 90));
        assertNotEquals(hexagon.getPixel(104, 90), hexagon.getPixel(114, 90));
    }

    @Test
    public void eraserBringsBackTheLoadedPixels() {
        strokeAcross(150);
        TestSupport.click(edit, R.id.edit_type);
        strokeAcross(150);

        Bitmap image = view.getSaveImg();
        for (int x = 60; x < 240; x += 5) {
            assertEquals(loaded.getPixel(x, 100), image.getPixel(x, 100));
        }
    }

    @Test
    public void straightStrokeTouchesOnlyTheLineBetweenDownAndUp() {
        edit.findViewById(R.id.edit_type).performLongClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        // The move at screen (160, 250) is image (150, 193.8); a freehand stroke through it would
        // blur image (150, 185), 8.8 rows away, so that pixel staying as loaded shows only the
        // line from down to up was painted.
        TestSupport.stroke(view, 40, 150, 160, 250, 280, 150);

        Bitmap image = view.getSaveImg();
        assertTrue(TestSupport.roughness(image, 100, 60, 220) < 20);
        assertEquals(loaded.getPixel(150, 185), image.getPixel(150, 185));
    }

    @Test
    public void withAnOffsetThePaintLandsAboveTheFinger() {
        TestSupport.click(edit, R.id.img_offset);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_top_offset).getVisibility());
        TestSupport.click(edit, R.id.offset_img_00);
        // The first touch closes the offset menu and paints nothing.
        TestSupport.stroke(view, 100, 100, 110, 100);
        assertEquals(View.GONE, edit.findViewById(R.id.edit_top_offset).getVisibility());
        assertEquals(0, view.getListSize());

        // 50 screen pixels up: the finger at screen y 200 paints image row 100.
        strokeAcross(200);
        Bitmap image = view.getSaveImg();
        assertTrue(TestSupport.roughness(image, 100, 60, 220) < 20);
        // The finger's own row, screen 200, is image row 146.9, so image row 147 lies 47 rows
        // below the painted band and keeps its loaded value.
        assertEquals(loaded.getPixel(150, 147), image.getPixel(150, 147));
    }

    @Test
    public void undoRestoresAndRedoRepeatsTheStroke() {
        final ImageView back = (ImageView) edit.findViewById(R.id.img_back);
        final ImageView forward = (ImageView) edit.findViewById(R.id.img_forward);
        // The arrows' colour filter follows the history: back has one while nothing can be undone
        // and loses it once a stroke exists.
        assertNotNull(back.getColorFilter());
        strokeAcross(150);
        Bitmap painted = view.getSaveImg();
        assertNull(back.getColorFilter());

        TestSupport.click(edit, R.id.img_back);
        // The undo is waited for by polling until forward loses its filter, and only then are the
        // pixels compared.
        TestSupport.waitFor(() -> forward.getColorFilter() == null);
        assertNotNull(back.getColorFilter());
        assertTrue(loaded.sameAs(view.getSaveImg()));

        TestSupport.click(edit, R.id.img_forward);
        TestSupport.waitFor(() -> forward.getColorFilter() != null);
        assertNull(back.getColorFilter());
        assertTrue(painted.sameAs(view.getSaveImg()));
    }

    @Test
    public void historyCountsStepsAndANewStepDropsTheUndoneOnes() {
        strokeAcross(100);
        strokeAcross(150);
        assertEquals(10, view.undo());
        assertEquals(21, view.undo());
        assertEquals(30, view.redo());
        assertEquals(1, view.getBackSize());
        // A new stroke after an undo drops the waiting step: the history holds the first and the
        // new stroke, and nothing is left to redo.
        strokeAcross(200);
        assertEquals(2, view.getListSize());
        assertEquals(0, view.getBackSize());
        assertEquals(10, view.undo());
        assertEquals(40, view.redo());
    }

    @Test
    public void noPaintingWhileAMenuOrModeIsOpen() {
        TestSupport.click(edit, R.id.img_menu);
        strokeAcross(150);
        assertFalse(edit.pointEffectMenu);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_bottom_main_edit).getVisibility());

        for (int button : new int[] { R.id.img_adjust, R.id.edit_move, R.id.img_fulledit }) {
            TestSupport.click(edit, button);
            strokeAcross(150);
            TestSupport.click(edit, button == R.id.img_fulledit ? R.id.img_full_cancel : button);
        }
        // After the save flag is set one more stroke follows; across all the strokes above no step
        // is recorded and the image keeps its loaded pixels.
        view.setSaveTime(true);
        strokeAcross(150);
        assertEquals(0, view.getListSize());
        assertTrue(loaded.sameAs(view.getSaveImg()));
    }
}
