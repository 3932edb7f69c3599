/*
 * Robolectric tests for the full-image effect panel on a 300 x 200 photo. The @Before step keeps
 * the loaded save image and the first screenshot as references. shownRoughness and shownColours
 * measure blur and mosaic on screen row 150, from x 20 up to 300. The tests require previews to
 * change only the shown pixels: the save image must stay as loaded until fix is pressed, and undo
 * must restore it.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.blur.camera.photo.beauty.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;

/**
 * Screen row 150 shows the middle row of the 300 x 200 photo.
 */
@RunWith(RobolectricTestRunner.class)
public class FullEffectTest {

    private AEdit edit;
    private GraffitiView view;
    private Bitmap loaded;
    private Bitmap shown;

    @Before
    public void open() throws Exception {
        edit = TestSupport.openEditor(TestSupport.photo("full", 300, 200, 0));
        view = TestSupport.view(edit);
        loaded = view.getSaveImg();
        shown = TestSupport.shot(view);
    }

    private int shownRoughness() {
        // Taken on screen row 150 between x 20 and 300. Blurring lowers it, as the level checks
        // expect.
        return TestSupport.roughness(TestSupport.shot(view), 150, 20, 300);
    }

    private int shownColours() {
        Bitmap shot = TestSupport.shot(view);
        // Counts distinct colours among the 280 sampled pixels. Mosaic blocks repeat colours, so
        // stronger mosaic gives fewer.
        HashSet<Integer> colours = new HashSet<Integer>();
        for (int x = 20; x < 300; x++) {
            colours.add(shot.getPixel(x, 150));
        }
        return colours.size();
    }

    @Test
    public void previewIsStrongerAtHigherLevelsAndNoneAtZero() {
        // Full edit opens with blur at level 3; minus steps 2, 1, then 0.
        TestSupport.click(edit, R.id.img_fulledit);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_top_full_edit).getVisibility());
        int level3 = shownRoughness();
        TestSupport.click(edit, R.id.img_full_minus);
        TestSupport.click(edit, R.id.img_full_minus);
        int level1 = shownRoughness();
        // The order must be unblurred roughness, then level 1, then level 3, from highest to
        // lowest.
        assertTrue(TestSupport.roughness(shown, 150, 20, 300) > level1);
        assertTrue(level1 > level3);
        // The whole image, far corners included.
        assertTrue(TestSupport.diff(shown.getPixel(12, 50), TestSupport.shot(view).getPixel(12, 50)) > 20);

        TestSupport.click(edit, R.id.img_full_minus);
        // At level 0 the view matches the first screenshot exactly.
        assertTrue(shown.sameAs(TestSupport.shot(view)));

        // Mosaic, from level 0: plus steps 1, the level button 2.
        TestSupport.click(edit, R.id.txt_effect_f_mosa);
        TestSupport.click(edit, R.id.img_full_plus);
        int mosaic1 = shownColours();
        TestSupport.click(edit, R.id.edit_full_level);
        int mosaic2 = shownColours();
        // Level 2 must show fewer colours than level 1, and fewer than 150 of the 280 samples.
        assertTrue(mosaic2 < mosaic1 && mosaic2 < 150);
        // A preview does not change the save image.
        assertTrue(loaded.sameAs(view.getSaveImg()));
    }

    @Test
    public void cancelAndTheBackKeyLeaveTheImageAsItWas() {
        TestSupport.click(edit, R.id.img_fulledit);
        TestSupport.click(edit, R.id.img_full_cancel);
        // Cancel restores the exact first screenshot and the main menu.
        assertTrue(shown.sameAs(TestSupport.shot(view)));
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_top_main_edit).getVisibility());

        TestSupport.click(edit, R.id.img_fulledit);
        TestSupport.click(edit, R.id.img_effect_f_mosa_tra);
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        TestSupport.idle();
        // The back key leaves full edit mode, restores the shown image and records nothing in the
        // history.
        assertFalse(edit.fullEditMode);
        assertTrue(shown.sameAs(TestSupport.shot(view)));
        assertEquals(0, view.getListSize());
    }

    @Test
    public void fixKeepsTheEffectAndUndoTakesItBack() {
        TestSupport.click(edit, R.id.img_fulledit);
        TestSupport.click(edit, R.id.img_effect_f_mosa_hon);
        TestSupport.click(edit, R.id.img_full_fix);

        // Fix writes the mosaic into the save image.
        assertTrue(shownColours() < 80);
        assertFalse(loaded.sameAs(view.getSaveImg()));
        final ImageView forward = (ImageView) edit.findViewById(R.id.img_forward);
        // After fix, the back button carries no colour filter.
        assertNull(((ImageView) edit.findViewById(R.id.img_back)).getColorFilter());

        TestSupport.click(edit, R.id.img_back);
        // Undo finishes asynchronously, so the test waits until the forward button loses its
        // filter before comparing.
        TestSupport.waitFor(() -> forward.getColorFilter() == null);
        assertTrue(loaded.sameAs(view.getSaveImg()));
    }
}
