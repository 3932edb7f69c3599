/*
 * Robolectric tests of clearing, saving, sharing and the rating prompt. Before each test the
 * BlurEditor folder under the fixed storage root is emptied, that root becomes the external
 * storage, and the editor opens on a generated 300 x 200 photo. The save button starts a request
 * whose SEND_IMAGE_URI extra holds the image Uri; that Uri is decoded through the content
 * resolver, and the request starts ASave as a separate activity. ASave's answers reach the editor
 * through receiveResult. The default locale is captured per instance and put back after each test.
 */
package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.blur.camera.photo.beauty.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {

    /**
     * FileProvider keeps the roots it first read for the whole run, so every test saves here.
     */
    private static final File storage = new File("target/external-storage").getAbsoluteFile();
    /**
     * JUnit builds a new instance for each test, so this is the default locale as that test
     * begins.
     */
    private final Locale locale = Locale.getDefault();
    private AEdit edit;
    private GraffitiView view;
    private Bitmap loaded;

    @Before
    public void open() throws Exception {
        // Only files directly inside the folder are deleted before the folder itself, so saves
        // from earlier tests do not stay under the shared root.
        File folder = new File(storage, "BlurEditor");
        File[] files = folder.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            files[i].delete();
        }
        folder.delete();
        storage.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        edit = TestSupport.openEditor(TestSupport.photo("save", 300, 200, 0));
        view = TestSupport.view(edit);
        loaded = view.getSaveImg();
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    /**
     * Presses save and returns the request that opens the save screen.
     */
    private Intent save() {
        TestSupport.click(edit, R.id.img_save);
        // Use only where the save screen must open: when nothing was started the call returns null
        // and reading its intent throws.
        return shadowOf(edit).getNextStartedActivityForResult().intent;
    }

    private static Bitmap savedImage(Intent request) throws Exception {
        return BitmapFactory.decodeStream(RuntimeEnvironment.getApplication().getContentResolver()
                .openInputStream(Uri.parse(request.getStringExtra("SEND_IMAGE_URI"))));
    }

    private static int savedCount(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity)
                .getInt(activity.getString(R.string.set_saved_count), 0);
    }

    private void answerDialog(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void clearAllAfterYesReturnsTheLoadedPixelsAndNoKeepsTheEdits() {
        TestSupport.stroke(view, 40, 150, 280, 150);
        Bitmap painted = view.getSaveImg();

        TestSupport.click(edit, R.id.img_clear);
        answerDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(painted.sameAs(view.getSaveImg()));

        TestSupport.click(edit, R.id.img_clear);
        // Yes restores the loaded pixels and resets the history, so both arrows show as having
        // nothing to do.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(loaded.sameAs(view.getSaveImg()));
        assertEquals(0, view.getListSize());
        assertNotNull(((ImageView) edit.findViewById(R.id.img_back)).getColorFilter());
        assertNotNull(((ImageView) edit.findViewById(R.id.img_forward)).getColorFilter());
    }

    @Test
    public void saveWritesTheEditedJpegAndTheSaveScreenShowsIt() throws Exception {
        TestSupport.stroke(view, 40, 150, 280, 150);
        // The adjust panel opens and brightness goes to 80 before saving, so the saved file
        // carries both the stroke and the adjustment.
        TestSupport.click(edit, R.id.img_adjust);
        ((SeekBar) edit.findViewById(R.id.seekbar_bright)).setProgress(80);
        Intent request = save();

        assertEquals(View.GONE, edit.findViewById(R.id.edit_select_save).getVisibility());
        Uri uri = Uri.parse(request.getStringExtra("SEND_IMAGE_URI"));
        assertEquals("content", uri.getScheme());
        // The media scanner must have been given the file's path in the BlurEditor folder, named
        // by the content Uri's last segment.
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(
                storage + "/BlurEditor/" + uri.getLastPathSegment()));
        Bitmap saved = savedImage(request);
        assertEquals(300, saved.getWidth());
        assertEquals(200, saved.getHeight());
        // Blurred along the stroke, and 60 lighter in each channel away from it.
        assertTrue(TestSupport.roughness(saved, 100, 60, 220) < 15);
        int before = loaded.getPixel(150, 20);
        int after = saved.getPixel(150, 20);
        // Green is compared because at image (150, 20) it is 20 * 255 / 200 = 25, so 85 after the
        // change with no clipping, while blue flips between 0 and 255 across the squares; a
        // tolerance of 8 absorbs the JPEG round trip.
        assertEquals((before >> 8 & 0xff) + 60, after >> 8 & 0xff, 8);

        ASave save = Robolectric.buildActivity(ASave.class, request).setup().get();
        ImageView shown = (ImageView) save.findViewById(R.id.save_image);
        // The save screen shows the saved image at its width of 300.
        assertEquals(300, shown.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void saveTypePanelShowsOnlyAfterARotationAndType2SavesRotated() throws Exception {
        TestSupport.click(edit, R.id.edit_move);
        TestSupport.click(edit, R.id.move_btn_angle);
        TestSupport.click(edit, R.id.move_btn_close);
        TestSupport.click(edit, R.id.img_save);
        // After a rotation the save button opens the type panel instead of starting a save.
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_select_save).getVisibility());
        assertNull(shadowOf(edit).getNextStartedActivityForResult());

        // Back leaves the panel without saving; save opens it again.
        TestSupport.click(edit, R.id.save_type_back);
        assertEquals(View.GONE, edit.findViewById(R.id.edit_select_save).getVisibility());
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
        TestSupport.click(edit, R.id.img_save);
        assertEquals(View.VISIBLE, edit.findViewById(R.id.edit_select_save).getVisibility());

        // Type 2 saves the turned image, so the 300 x 200 photo comes back 200 x 300.
        TestSupport.click(edit, R.id.save_type02);
        Bitmap saved = savedImage(shadowOf(edit).getNextStartedActivityForResult().intent);
        assertEquals(200, saved.getWidth());
        assertEquals(300, saved.getHeight());
        // Turned clockwise: the photo's top left (no red, no green) is at the top right.
        int corner = saved.getPixel(196, 3);
        assertTrue((corner >> 16 & 0xff) < 20 && (corner >> 8 & 0xff) < 20);
    }

    @Test
    public void shareSendsTheSavedImage() {
        Intent request = save();
        ASave save = Robolectric.buildActivity(ASave.class, request).setup().get();
        save.findViewById(R.id.save_share).performClick();

        // The send request is carried in the started activity's EXTRA_INTENT extra and must name
        // the same Uri as the save request.
        Intent send = shadowOf(save).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        assertEquals(request.getStringExtra("SEND_IMAGE_URI"),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void topButtonGoesToTopAndBackReturnsToEditing() {
        Intent request = save();
        ASave save = Robolectric.buildActivity(ASave.class, request).setup().get();
        // The stored save count is 1 after this test's first save and 2 after the next.
        assertEquals(1, savedCount(save));
        save.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
        // Feeding the cancel back to the editor returns it to editing: a later stroke is recorded
        // as a step.
        shadowOf(edit).receiveResult(request, Activity.RESULT_CANCELED, null);
        TestSupport.stroke(view, 40, 150, 280, 150);
        assertEquals(1, view.getListSize());

        request = save();
        save = Robolectric.buildActivity(ASave.class, request).setup().get();
        assertEquals(2, savedCount(save));
        save.findViewById(R.id.save_top).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        // On an OK answer the editor starts the top screen.
        shadowOf(edit).receiveResult(request, Activity.RESULT_OK, null);
        Intent next = shadowOf(edit).getNextStartedActivity();
        assertEquals(ATop.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void aSaveThatCannotWriteItsFileShowsTheError() throws Exception {
        // A plain file where the app's folder would be.
        assertTrue(new File(storage, edit.getString(R.string.app_name)).createNewFile());
        TestSupport.click(edit, R.id.img_save);

        // The save stops at the file with its own error message and never opens the save screen.
        assertEquals(edit.getString(R.string.save_error_file), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivityForResult());
    }

    @Test
    public void aSaveWhoseRenderFailsShowsTheErrorAndEditingGoesOn() {
        // With its bitmaps released the view cannot render the save image.
        view.release();
        TestSupport.click(edit, R.id.img_save);
        assertEquals(edit.getString(R.string.save_error), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(edit).getNextStartedActivityForResult());

        // The clear button still opens its dialog, so the editor keeps working after the failed
        // save.
        TestSupport.click(edit, R.id.img_clear);
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void everyFourthSaveAsksForARatingInTheJapaneseLocale() throws Exception {
        // The editor opened outside Japan has switched the prompt off; a new user in Japan after
        // three saves.
        PreferenceManager.getDefaultSharedPreferences(edit).edit()
                .putInt(edit.getString(R.string.set_saved_count), 3)
                .putBoolean(edit.getString(R.string.set_ask_ratings), true).commit();
        // restoreLocale puts the previous default back after the test.
        Locale.setDefault(Locale.JAPAN);
        // open runs again so the editor is created under the Japanese locale with the stored
        // settings, which makes this save the fourth after the stored count of 3.
        open();
        Intent request = save();
        assertTrue(request.getBooleanExtra("SEND_AKE_RATING", false));
        ASave save = Robolectric.buildActivity(ASave.class, request).setup().get();
        // Yes on the rating dialog opens the store page of this package.
        answerDialog(DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(save).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=" + save.getPackageName(), store.getDataString());
        // The default of true means only a stored false passes, so answering turns the prompt off.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(save)
                .getBoolean(save.getString(R.string.set_ask_ratings), true));
    }
}
