package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.View;

import com.blur.camera.photo.beauty.R;

/**
 * The top screen. It stores the display size that CropView and AEdit read, and its button picks
 * the photo that the crop screen opens.
 */
public class ATop extends Activity implements View.OnClickListener {

    private final int requestGetContent = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atop);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putInt(getString(R.string.set_disp_width), metrics.widthPixels)
                .putInt(getString(R.string.set_disp_height), metrics.heightPixels)
                .putInt(getString(R.string.set_view_width), metrics.widthPixels)
                .putInt(getString(R.string.set_view_height), metrics.heightPixels)
                .apply();

        findViewById(R.id.top_pick).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, requestGetContent);
    }

    /**
     * A picked Uri is stored under set_img_uri and the crop screen opens. A cancelled pick stays
     * here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == requestGetContent && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putString(getString(R.string.set_img_uri), data.getData().toString())
                    .apply();
            startActivity(new Intent(this, ACrop.class));
        }
    }
}
