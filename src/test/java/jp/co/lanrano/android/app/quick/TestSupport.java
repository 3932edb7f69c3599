package jp.co.lanrano.android.app.quick;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.blur.camera.photo.beauty.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * Photos, picks, waits and touches for the tests.
 */
final class TestSupport {

    /**
     * A JPEG of w by h whose red grows to the right and green downwards, with blue squares of
     * 4 px for sharp detail. A non-zero exif orientation is written into it.
     */
    static Uri photo(String name, int w, int h, int exifOrientation) throws Exception {
        int[] pixels = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int blue = ((x / 4 + y / 4) % 2) * 255;
                pixels[y * w + x] = 0xff000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | blue;
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888)
                    .compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        if (exifOrientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
            exif.saveAttributes();
        }
        return Uri.fromFile(file);
    }

    /**
     * The top screen as the launcher starts it; it stores the display size.
     */
    static ATop startTop() {
        return Robolectric.buildActivity(ATop.class).setup().get();
    }

    /**
     * Answers the activity's pending request (the picker) with the Uri, or cancels it for null.
     */
    static Intent answerPick(Activity activity, Uri uri) {
        ShadowActivity shadow = shadowOf(activity);
        Intent request = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(request, uri == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                uri == null ? null : new Intent().setData(uri));
        idle();
        return request;
    }

    /**
     * The editor for a stored image Uri, after its load has finished.
     */
    static AEdit openEditor(Uri uri) {
        startTop();
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(RuntimeEnvironment.getApplication().getString(R.string.set_img_uri),
                        uri.toString()).commit();
        final AEdit edit = Robolectric.buildActivity(AEdit.class).setup().get();
        waitFor(() -> edit.imageLoading == false);
        return edit;
    }

    static GraffitiView view(Activity edit) {
        RelativeLayout layout = (RelativeLayout) edit.findViewById(R.id.layout_edit);
        return layout.getChildCount() == 0 ? null : (GraffitiView) layout.getChildAt(0);
    }

    /**
     * Runs the main looper until the condition holds; tasks run on real threads.
     */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the view and waits for an undo or redo that it started.
     */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    /**
     * A finger stroke through the points (x0, y0, x1, y1, ...) in the view's coordinates.
     */
    static void stroke(View view, float... points) {
        long t = SystemClock.uptimeMillis();
        int last = points.length - 2;
        for (int i = 0; i <= last; i += 2) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : (i == last ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE);
            MotionEvent event = MotionEvent.obtain(t, t + i, action, points[i], points[i + 1], 0);
            view.dispatchTouchEvent(event);
            event.recycle();
        }
        idle();
    }

    /**
     * What the view shows, drawn into a bitmap of its size.
     */
    static Bitmap shot(View view) {
        Bitmap bitmap = Bitmap.createBitmap((int) ((GraffitiView) view).getViewW(),
                (int) ((GraffitiView) view).getViewH(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * The blue channel's mean absolute step between neighbours along image row y: high on the
     * photo's squares, low once blurred.
     */
    static int roughness(Bitmap image, int y, int from, int to) {
        int sum = 0;
        for (int x = from; x < to; x++) {
            sum += Math.abs((image.getPixel(x, y) & 0xff) - (image.getPixel(x + 1, y) & 0xff));
        }
        return sum / (to - from);
    }

    /**
     * The sum over the channels of the absolute differences of two colours.
     */
    static int diff(int a, int b) {
        return Math.abs((a >> 16 & 0xff) - (b >> 16 & 0xff)) + Math.abs((a >> 8 & 0xff) - (b >> 8 & 0xff))
                + Math.abs((a & 0xff) - (b & 0xff));
    }
}
