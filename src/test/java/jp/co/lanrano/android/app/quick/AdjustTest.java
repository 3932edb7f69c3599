/*
 * Robolectric tests that open the editor on a 300 x 200 photo, switch to the adjust panel, and
 * check how each seek bar changes the pixels the editing view shows. Bars are moved through slide,
 * and the result is read back through shownMean from a fresh screenshot. Each test depends on the
 * @Before step having opened the panel and set the edit and view fields. Every bar is returned to
 * its neutral value before the next one is moved, so each check compares against the untouched
 * image.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;

import com.blur.camera.photo.beauty.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdjustTest {

    private AEdit edit;
    private GraffitiView view;

    @Before
    public void openAdjustPanel() throws Exception {
        edit = TestSupport.openEditor(TestSupport.photo("adjust", 300, 200, 0));
        view = TestSupport.view(edit);
        TestSupport.click(edit, R.id.img_adjust);
        // Asserting here makes every test fail early if clicking img_adjust did not open the
        // panel.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.sub_menu_adjust).getVisibility());
    }

    /**
     * Drags a bar to progress, as a finger does: touch, move, release.
     */
    private void slide(int bar, int progress) {
        SeekBar seekBar = (SeekBar) edit.findViewById(bar);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // Wrapping setProgress in start and stop tracking reproduces the callback order of a
        // finger drag. Code that acts only when tracking stops still runs, while setProgress alone
        // would fire only the progress callback.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(progress);
        listener.onStopTrackingTouch(seekBar);
        // Lets posted work finish before the next screenshot is taken.
        TestSupport.idle();
    }

    /**
     * The mean red, green and blue that the view shows over 16 x 16 pixels at (x, y).
     */
    private int[] shownMean(int x, int y) {
        // A new screenshot on each call, so the means reflect the current bar values.
        Bitmap shot = TestSupport.shot(view);
        int[] mean = new int[3];
        for (int j = y; j < y + 16; j++) {
            for (int i = x; i < x + 16; i++) {
                int c = shot.getPixel(i, j);
                // Splits the ARGB int into channels; for 0xFF804020, red is 0x80 = 128, green 0x40
                // = 64 and blue 0x20 = 32.
                mean[0] += c >> 16 & 0xff;
                mean[1] += c >> 8 & 0xff;
                mean[2] += c & 0xff;
            }
        }
        // A 16 x 16 patch has 256 pixels, so each sum divided by 256 is the truncated mean. A sum
        // is at most 255 * 256 = 65280, which cannot overflow.
        return new int[] { mean[0] / 256, mean[1] / 256, mean[2] / 256 };
    }

    private static int sum(int[] rgb) {
        return rgb[0] + rgb[1] + rgb[2];
    }

    /**
     * Zero for a grey pixel, and larger the further the channels drift apart.
     */
    private static int spread(int[] rgb) {
        return Math.max(rgb[0], Math.max(rgb[1], rgb[2])) - Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
    }

    /**
     * Each bar goes to an extreme and is then returned to its neutral value before the next bar
     * moves. The last three checks require both spots to match their starting means within 3 and
     * the comparison button to be hidden, which proves the neutral values change nothing.
     */
    @Test
    public void eachBarChangesTheShownColoursItsWayAndIsNeutralAtItsMidpoint() {
        // A reddish dark spot at the top right and a greenish light one at the bottom left.
        int[] dark = shownMean(280, 60);
        int[] light = shownMean(40, 220);

        slide(R.id.seekbar_bright, 80);
        // Brightness 80 must raise the dark spot's R+G+B by more than 100.
        assertTrue(sum(shownMean(280, 60)) > sum(dark) + 100);
        slide(R.id.seekbar_bright, 50);

        slide(R.id.seekbar_saturation, 0);
        // At saturation 0 the spot is grey, with under 4 of spread left for rounding.
        assertTrue(spread(shownMean(280, 60)) < 4);
        slide(R.id.seekbar_saturation, 50);

        slide(R.id.seekbar_warmth, 100);
        int[] warm = shownMean(40, 220);
        // Warmth 100 must widen the light spot's red-minus-blue gap by more than 40.
        assertTrue(warm[0] - warm[2] > light[0] - light[2] + 40);
        slide(R.id.seekbar_warmth, 50);

        // This bar's neutral value is 180, not 50, so 300 shifts the hue, and the dark spot's red
        // must move by more than 40.
        slide(R.id.seekbar_hue, 300);
        assertTrue(Math.abs(shownMean(280, 60)[0] - dark[0]) > 40);
        slide(R.id.seekbar_hue, 180);

        slide(R.id.seekbar_contrast, 100);
        // Contrast must stretch the light-to-dark brightness gap by more than half. A starting gap
        // of 200 must grow past 300.
        assertTrue(sum(shownMean(40, 220)) - sum(shownMean(280, 60))
                > (sum(light) - sum(dark)) * 3 / 2);
        slide(R.id.seekbar_contrast, 50);

        assertTrue(Math.abs(sum(shownMean(280, 60)) - sum(dark)) < 3);
        assertTrue(Math.abs(sum(shownMean(40, 220)) - sum(light)) < 3);
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.adjust_comparison).getVisibility());
    }

    @Test
    public void cancelReturnsItsBarToTheMidpointAndComparisonShowsOnlyWhileOff() {
        // The baseline is taken before any bar moves.
        int[] before = shownMean(280, 60);
        slide(R.id.seekbar_bright, 90);
        slide(R.id.seekbar_contrast, 80);
        // The comparison button appears once any bar leaves its midpoint.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.adjust_comparison).getVisibility());

        TestSupport.click(edit, R.id.img_cancel_contrast);
        assertEquals(50, ((SeekBar) edit.findViewById(R.id.seekbar_contrast)).getProgress());
        // Brightness is still at 90 after contrast is reset, so the comparison button stays
        // visible.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.adjust_comparison).getVisibility());
        TestSupport.click(edit, R.id.img_cancel_bright);
        assertEquals(50, ((SeekBar) edit.findViewById(R.id.seekbar_bright)).getProgress());
        // Only when every bar is back at its midpoint is the button hidden again.
        assertEquals(View.INVISIBLE, edit.findViewById(R.id.adjust_comparison).getVisibility());
        assertTrue(Math.abs(sum(shownMean(280, 60)) - sum(before)) < 3);
    }

    @Test
    public void compareShowsTheUnadjustedImageWhileHeld() {
        int[] before = shownMean(280, 60);
        slide(R.id.seekbar_bright, 90);
        View compare = edit.findViewById(R.id.adjust_comparison);

        long t = SystemClock.uptimeMillis();
        // The down and up events share downTime t, so they form one gesture on the comparison
        // button.
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // While the button is held, the unadjusted image shows.
        assertTrue(Math.abs(sum(shownMean(280, 60)) - sum(before)) < 3);
        compare.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // After release, the brightened image is back, more than 100 above the baseline.
        assertTrue(sum(shownMean(280, 60)) > sum(before) + 100);
    }
}
