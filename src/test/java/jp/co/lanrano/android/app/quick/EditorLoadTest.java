/*
 * Robolectric tests for how AEdit gets its image: from a finished crop, from a stored Uri, from
 * the picker when there is none, and from a second load through the private loadImage. A final
 * test covers the back-key dialog. assertPickerOpened only peeks at the for-result intent queue,
 * while assertWentToTop pops the next started intent and requires the editor to be finishing.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import com.blur.camera.photo.beauty.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class EditorLoadTest {

    private static void assertPickerOpened(AEdit edit) {
        // Peeking leaves the intent queued for later checks.
        Intent pick = shadowOf(edit).peekNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
    }

    private static void assertWentToTop(AEdit edit) {
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ATop.class.getName(), next.getComponent().getClassName());
        assertTrue(edit.isFinishing());
    }

    @Test
    public void editorShowsJustTheCroppedRegion() throws Exception {
        ACrop crop = CropFlowTest.pickAndCrop(TestSupport.photo("wide", 1200, 800, 0));
        crop.getWindow().getDecorView().findViewWithTag("11").performClick();
        final AEdit edit = Robolectric.buildActivity(AEdit.class, CropFlowTest.done(crop)).setup().get();
        // The editor loads the image off the main flow, so this polls until imageLoading clears
        // before taking a screenshot.
        TestSupport.waitFor(() -> !edit.imageLoading);

        // The square 200..1000 of the source fills 300 x 300 in the middle of the 320 x 300 view.
        GraffitiView view = TestSupport.view(edit);
        Bitmap shot = TestSupport.shot(view);
        for (int x : new int[] { 13, 160, 307 }) {
            // Maps a screen x to a source column. For x = 160 this gives 200 + 150 * 800 / 300 =
            // 600, so the expected red is 600 * 255 / 1200 = 127.
            int sourceX = 200 + (x - 10) * 800 / 300;
            assertEquals("red at " + x, sourceX * 255 / 1200, shot.getPixel(x, 150) >> 16 & 0xff, 12);
        }
        // x = 5 lies in the 10 px margin left of the 300 px square, where nothing is drawn.
        assertEquals(0, shot.getPixel(5, 150));
    }

    @Test
    public void unreadableStoredImageShowsTheErrorAndOpensThePicker() {
        // A Uri to a file that does not exist.
        final AEdit edit = TestSupport.openEditor(Uri.fromFile(new File("/no/such/photo.jpg")));

        assertEquals(edit.getString(R.string.error_load_img_for_select),
                ShadowToast.getTextOfLatestToast());
        assertPickerOpened(edit);
        // On failure no editing view is created.
        assertEquals(null, TestSupport.view(edit));
    }

    @Test
    public void withNoStoredImageThePickerOpensAndThePickedImageShows() throws Exception {
        TestSupport.startTop();
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        // With no image given, the editor opens the picker at once.
        assertPickerOpened(edit);

        TestSupport.answerPick(edit, TestSupport.photo("picked", 300, 200, 0));
        GraffitiView view = TestSupport.view(edit);
        assertNotNull(view);
        // The save image keeps the picked photo's 300 px width. At the view's right edge the red
        // is near full.
        assertEquals(300, view.getSaveImg().getWidth());
        assertEquals(255, TestSupport.shot(view).getPixel(319, 150) >> 16 & 0xff, 12);
    }

    @Test
    public void cancellingThePickerWithNoImageReturnsToTop() {
        TestSupport.startTop();
        AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        TestSupport.answerPick(edit, null);

        assertWentToTop(edit);
    }

    @Test
    public void aSecondImageReplacesTheFirst() throws Exception {
        AEdit edit = TestSupport.openEditor(TestSupport.photo("first", 300, 200, 0));
        GraffitiView view = TestSupport.view(edit);
        TestSupport.stroke(view, 100, 150, 200, 150);
        // A stroke and a turn give the view history and state that a new image must clear.
        view.rotate();

        // loadImage is private, so it is reached by reflection.
        Method loadImage = AEdit.class.getDeclaredMethod("loadImage", Uri.class);
        loadImage.setAccessible(true);
        loadImage.invoke(edit, TestSupport.photo("second", 200, 300, 0));

        // The same view instance is reused rather than replaced.
        assertEquals(view, TestSupport.view(edit));
        assertEquals(200, view.getSaveImg().getWidth());
        // No strokes remain and no save type choice is pending after the reload.
        assertEquals(0, view.getListSize());
        assertEquals(false, view.needsSaveTypeSelect());
        // Unreadable: the error is shown and the picker opens.
        loadImage.invoke(edit, Uri.fromFile(new File("/no/such/photo.jpg")));
        assertEquals(edit.getString(R.string.error_load_img_for_select),
                ShadowToast.getTextOfLatestToast());
        assertPickerOpened(edit);
    }

    @Test
    public void backKeyAsksAndYesReturnsToTop() throws Exception {
        AEdit edit = TestSupport.openEditor(TestSupport.photo("back", 300, 200, 0));
        // Sends the back key straight to onKeyDown.
        edit.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(edit.getString(R.string.really_tfinish), shadowOf(dialog).getMessage());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the work posted by the positive button run before the checks.
        TestSupport.idle();
        assertWentToTop(edit);
    }
}
