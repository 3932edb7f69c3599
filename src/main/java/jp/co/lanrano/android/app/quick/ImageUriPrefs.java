package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.blur.camera.photo.beauty.R;

/**
 * Helpers around the chosen image Uri and short messages.
 */
public class ImageUriPrefs {

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when a chosen image Uri is stored, that is set_img_uri holds something other than
     * setvalue_no_uri.
     */
    public static boolean isEnabled(Context context) {
        Resources res = context.getResources();
        String noUri = res.getString(R.string.setvalue_no_uri);
        return !noUri.equals(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(res.getString(R.string.set_img_uri), noUri));
    }
}
