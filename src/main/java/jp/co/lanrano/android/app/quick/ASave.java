/*
 * Shows the image that was just saved and adds one to the stored saved count each time the screen
 * is created. When the starter sets SEND_AKE_RATING, it also asks for a store rating. The share
 * button sends the image to an app the user picks, and the top button ends the screen with
 * RESULT_OK for the starting activity.
 */
package jp.co.lanrano.android.app.quick;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;

import com.blur.camera.photo.beauty.R;

/**
 * The screen after a save. The top button returns RESULT_OK, and the back key returns cancelled.
 */
public class ASave extends Activity implements View.OnClickListener {

    private Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_asave);

        // getStringExtra returns null when SEND_IMAGE_URI is absent, and Uri.parse then throws, so
        // starters must send it.
        imageUri = Uri.parse(getIntent().getStringExtra("SEND_IMAGE_URI"));
        ((ImageView) findViewById(R.id.save_image)).setImageURI(imageUri);
        findViewById(R.id.save_share).setOnClickListener(this);
        findViewById(R.id.save_top).setOnClickListener(this);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        // Read-then-write on the stored count, so a stored 4 becomes 5; apply writes it in the
        // background.
        sp.edit().putInt(getString(R.string.set_saved_count),
                sp.getInt(getString(R.string.set_saved_count), 0) + 1).apply();

        if (getIntent().getBooleanExtra("SEND_AKE_RATING", false)) {
            new AlertDialog.Builder(this).setMessage(getString(R.string.rate_message))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the yes choice clears set_ask_ratings; no just closes the
                            // dialog and leaves the stored flag unchanged.
                            sp.edit().putBoolean(getString(R.string.set_ask_ratings), false).apply();
                            startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + getPackageName())));
                        }
                    })
                    .setNegativeButton(getString(R.string.no), null).show();
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save_share) {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("image/jpeg");
            intent.putExtra(Intent.EXTRA_STREAM, imageUri);
            // The grant flag lets the receiving app read the content Uri without holding its own
            // permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } else {
            setResult(RESULT_OK);
            finish();
        }
    }
}
