package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.preference.PreferenceManager;

import com.blur.camera.photo.beauty.R;

/**
 * The stored ad consent: -10 no ads, 10 personalised, any other value non-personalised.
 */
public class AdConfig {

    public static int getConsentStatus(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getInt(context.getString(R.string.set_ad_consent), 0);
    }
}
