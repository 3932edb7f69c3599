/*
 * Decodes the image behind a Uri in three passes, each over a fresh stream: bounds only, then the
 * EXIF orientation, then a subsampled decode. The result is scaled to fit maxSide on its longer
 * side, rotated upright and made a mutable ARGB_8888 bitmap. The original's upright size and its
 * orientation are recorded in the default shared preferences.
 */
package jp.co.lanrano.android.app.quick;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.blur.camera.photo.beauty.R;

import java.io.InputStream;

/**
 * Reads an image through the ContentResolver, no larger than maxSide on its longest side and
 * turned upright by its EXIF orientation.
 */
public class BitmapLoader {

    /**
     * Stores the original's upright size (set_original_width, set_original_height) and its
     * orientation in degrees (set_original_orientation), which CropView reads. Returns null on
     * any failure.
     */
    public static Bitmap load(Context context, Uri uri, float maxSide) {
        try {
            ContentResolver resolver = context.getContentResolver();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            // Each pass opens a new stream because the previous read has consumed the last one.
            InputStream in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            int width = options.outWidth;
            int height = options.outHeight;
            // Non-positive bounds mean the stream did not decode as an image.
            if (width <= 0 || height <= 0) {
                return null;
            }

            in = resolver.openInputStream(uri);
            int orientation;
            switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    orientation = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    orientation = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    orientation = 270;
                    break;
                // Mirrored and transposed EXIF values fall here and are treated as upright.
                default:
                    orientation = 0;
                    break;
            }
            in.close();

            // Subsampled by powers of two first, then scaled down to maxSide exactly.
            options.inJustDecodeBounds = false;
            options.inSampleSize = 1;
            // Doubles while the halved longer side still reaches maxSide; with maxSide 2048, a
            // 5000 px side gives 5000/2 = 2500, which reaches it, so the size becomes 2, then
            // 5000/4 = 1250 stops it at 2; a 4000 px side stays at 1.
            while (Math.max(width, height) / (options.inSampleSize * 2) >= maxSide) {
                options.inSampleSize *= 2;
            }
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            if (bitmap == null) {
                return null;
            }

            Matrix matrix = new Matrix();
            // A 2500 px decode with maxSide 2048 gives scale 0.8192; an image already smaller
            // gives a scale above 1, which is not applied.
            float scale = maxSide / Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (scale < 1) {
                matrix.postScale(scale, scale);
            }
            matrix.postRotate(orientation);
            // The copy is skipped when neither scaling nor rotation applies.
            if (!matrix.isIdentity()) {
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                        matrix, true);
            }
            // Ensures a mutable ARGB_8888 result whatever config the decoder or createBitmap
            // produced.
            if (bitmap.getConfig() != Bitmap.Config.ARGB_8888 || !bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }

            // The recorded size comes from the raw bounds, so a quarter turn swaps them: a stored
            // 4000x3000 image at 90 is recorded as 3000x4000.
            boolean quarter = orientation == 90 || orientation == 270;
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putInt(context.getString(R.string.set_original_width), quarter ? height : width)
                    .putInt(context.getString(R.string.set_original_height), quarter ? width : height)
                    .putInt(context.getString(R.string.set_original_orientation), orientation)
                    .apply();
            return bitmap;
        } catch (Exception | OutOfMemoryError e) {
            return null;
        }
    }
}
