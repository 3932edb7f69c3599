/*
 * Hosts the crop step: it reads the picked image's Uri from the default shared preferences and
 * centres a CropView over it. The done button hands over to AEdit with the cropped flag, but only
 * once the CropView reports that its rectangle was saved.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.blur.camera.photo.beauty.R;

/**
 * The crop screen, CropView's host. Each aspect button carries its CropView mode in its tag.
 */
public class ACrop extends Activity {

    private CropView cropView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_acrop);

        // Falls back to the string resource setvalue_no_uri when set_img_uri was never stored.
        Uri uri = Uri.parse(PreferenceManager.getDefaultSharedPreferences(this).getString(
                getString(R.string.set_img_uri), getString(R.string.setvalue_no_uri)));
        cropView = new CropView(this, uri);
        ((FrameLayout) findViewById(R.id.crop_frame)).addView(cropView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER));

        findViewById(R.id.crop_done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any result other than 1 keeps the user on this screen and starts nothing.
                if (cropView.saveCropRect() == 1) {
                    Intent intent = new Intent(ACrop.this, AEdit.class);
                    intent.putExtra("From_ACropActivity_Cropped", true);
                    startActivity(intent);
                    // Finishing takes the crop screen off the back stack, so going back from AEdit
                    // does not return here.
                    finish();
                }
            }
        });
    }

    public void onAspectClick(View view) {
        // Each tag must be a decimal integer string, or parseInt throws.
        cropView.setCropAspect(Integer.parseInt((String) view.getTag()));
    }

    /**
     * Called by CropView when the image cannot be read: back to the top screen.
     */
    public void onLoadFailed() {
        ImageUriPrefs.showMessage(getApplicationContext(), getString(R.string.error_load_img_for_top));
        finish();
    }

    @Override
    protected void onDestroy() {
        cropView.release();
        super.onDestroy();
    }
}
