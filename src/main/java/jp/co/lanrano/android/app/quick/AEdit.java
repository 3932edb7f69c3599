/*
 * Runs the photo editing screen: onCreate reads the image URI and settings from default
 * preferences, then a GraffitiView for that image is built (in LoadImageTask at start, directly in
 * loadImage after a pick) and editLayout is sized to it. Button, seek bar and back-key events go
 * to that view while top and bottom menus are swapped in and out. Mode fields such as adjustMode,
 * moveModeOn, eraserMode, fullEditMode, pointEffectMenu and mode decide which controls respond and
 * the order in which back unwinds them. Saving renders a bitmap, writes a JPEG to external
 * storage, has it scanned and opens ASave. Undo and redo run in UndoRedoTask.
 */
package jp.co.lanrano.android.app.quick;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.blur.camera.photo.beauty.R;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.ads.sdk.core.Utils.LifecycleTracker;
import com.ads.sdk.core.Utils.TSResourceUtil;
import com.ads.sdk.core.Views.TMBannerAdView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The Activity is its own click and long-click listener, and onClick dispatches on the view id.
 * Any new button must be registered in initViews and also given a case in onClick, or its taps do
 * nothing.
 */
public class AEdit extends Activity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Assigned only inside loadAd, so it stays null unless that method has run.
     */
    private AdView adView;

    /**
     * Walks the view tree depth first. For each ImageView it drops the drawable and description,
     * then drops every view's background and its click, long-click and key listeners, so the tree
     * no longer holds bitmaps or references back to the Activity. onDestroy calls it on the root
     * layout after the view has been released.
     */
    public static final void cleanupView(View view) {

        if (view instanceof ImageView) {
            ImageView imageView = (ImageView) view;
            // Drawableを解放
            imageView.setImageDrawable(null);
            imageView.setContentDescription(null);
        }

        // Backgroundを解放
        view.setBackgroundDrawable(null);

        // 子要素を再帰的に解放
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            // The child count is read once, which is valid because the loop only clears children
            // and never adds or removes them.
            int size = viewGroup.getChildCount();
            for (int i = 0; i < size; ++i) {
                cleanupView(viewGroup.getChildAt(i));
            }
        }

        // リスナを解放
        view.setOnClickListener(null);
        view.setOnLongClickListener(null);
        view.setOnKeyListener(null);

    }

    private void requestAdsNow() {

        requestAdBanner();

    }

    final void requestAdBanner() {

        AdRequest adBannerRequest;

        // A consent status of -10 returns before any request is built.
        int i = AdConfig.getConsentStatus(getApplicationContext());
        if (i == -10) { return; }
        if (i == 10) {
            adBannerRequest = new AdRequest.Builder().build();
        }
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        adBannerRequest = new AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter.class, extras)
                .build();

    }

    /**
     * Found in onCreate by the resource name ad_banner_id. onPause, onResume and onDestroy forward
     * to it without a null check, so the layout must contain that view.
     */
    private TMBannerAdView mAdBannerView;
    private static final boolean defaultOnC = true;
    private static final boolean defaultOffD = false;
    private static final boolean defaultOnE = true;
    /**
     * Cleared in onPause and set in onResume. saveImage opens ASave only while this is true; when
     * paused it just returns to edit mode, so no screen is started from the background.
     */
    private boolean isResumed = true;
    /**
     * Loaded from preferences in onCreate and read again when ASave returns without RESULT_OK.
     * When the default locale is not Japan, onCreate forces it to false and stores that.
     */
    private boolean askRatings = true;
    /**
     * Only read from preferences and never incremented in this class. saveImage passes the rating
     * flag when savedCount % 4 == 3, so counts 3, 7 and 11 pass true, while 4 and 8 do not.
     */
    private int savedCount;

    /**
     * Holds modeEdit, modeAfterSave or modeSaveSelect. In the last two, onClick reacts only to the
     * save-type buttons, and the back key's final branch switches on this value.
     */
    private int mode = 12;
    private final int modeEdit = 12;
    private final int modeAfterSave = 13;
    private final int modeSaveSelect = 14;
    /**
     * Selectors for showConfirmDialog. They are final ints set from literals, which makes them
     * constant expressions that the switch there can use as case labels.
     */
    private final int dialogFinish = 22;
    private final int dialogClearAll = 23;
    private final int dialogSaveBack = 24;
    /**
     * Request codes for pickImage's two intents. onActivityResult handles both in the same way.
     */
    private final int requestPick = 111;
    private final int requestGetContent = 112;

    /**
     * Container that hosts the GraffitiView. setEditorSize resizes it to the view's reported width
     * and height.
     */
    private RelativeLayout editLayout;
    // GraffitiView用
    private GraffitiView graffitiView;
    /**
     * Id of the top menu that is currently shown. switchTopMenu hides it before showing a new one,
     * and setOffsetMenu hides or restores it around the offset bar.
     */
    private int topMenuId;
    /**
     * Current full and point effect codes. initViews starts them at 42 and 32.
     * highlightEffectButtons needs the old value, so each field is overwritten only after that
     * call.
     */
    private int fullEffectType;
    private int pointEffectType;

    /**
     * True while the point-effect picker is the bottom menu. In that state onClick handles only
     * the five point-effect icons; any other tap closes the picker and restores the main menus.
     */
    public boolean pointEffectMenu;

    /**
     * True from starting full edit until it is fixed or cancelled. While it is set, the back key
     * cancels full edit.
     */
    public boolean fullEditMode;


    /**
     * Read from the blur_dec_order preference. It decides whether a tap on img_blursize steps
     * blurLevel down or up.
     */
    private boolean blurDecOrder;

    /**
     * Brush level shown on img_blursize and stepped within 1..maxLevel. It is loaded from
     * preferences in onCreate and written back in onDestroy.
     */
    private int blurLevel = 3;

    /**
     * Screen width read from preferences by layoutButtons, 200 when nothing is stored. Every
     * toolbar button width is a fraction of it.
     */
    private float dispWidth;

    /**
     * Image to edit, parsed from the set_img_uri preference. The setvalue_no_uri string stored
     * there marks that there is no image.
     */
    private Uri imageUri;
    /**
     * Full-size render used for saving. prepareSave recycles the previous render before fetching a
     * new one, and onDestroy recycles the last one.
     */
    private Bitmap editedBitmap;

    public boolean adjustMode;

    /**
     * Brush size bar. It is disabled while the adjust menu or the save-type selection is showing.
     */
    private SeekBar mainSeekBar;

    /**
     * Last brush width sent to the view: 1 at progress 0, otherwise twice the progress.
     */
    private int pathSize;

    public boolean fromCropped;

    private Uri pendingUri;

    private String sharedImagePath;

    /**
     * Strength of the full-image effect. adjustFullLevel cycles it within 0..maxLevel, and it
     * starts at 3.
     */
    private int fullLevel = 3;



    /**
     * Passing true clears the colour filter so the icon shows its own colours; false applies the
     * black77 tint. For example, after clear-all both arrows get setIconTint(id, false), which
     * tints them black77.
     */
    private void setIconTint(int viewId, boolean removeTint) {
        if (removeTint == true) {
            ((ImageView) findViewById(viewId)).clearColorFilter();
        } else {
            ((ImageView) findViewById(viewId)).setColorFilter(ContextCompat.getColor(this,
                    R.color.black77));
        }
    }

    /**
     * Null or already recycled bitmaps are skipped, so onDestroy can call this even when nothing
     * was saved. A garbage collection is still requested afterwards.
     */
    private void recycleBitmap(Bitmap src) {
        if (src != null && !src.isRecycled())
            src.recycle();
        System.gc();
    }

    private void setPendingUri(Uri value) {
        pendingUri = value;
    }

    /**
     * Gives every listed view the same layout width. Each id must exist in the content view,
     * because findViewById returns null for a missing id and the call then throws.
     */
    private void setViewsWidth(ArrayList<Integer> ids, int value) {
        for (Integer id : ids) {
            ViewGroup.LayoutParams params = findViewById(id).getLayoutParams();
            params.width = value;
            findViewById(id).setLayoutParams(params);
        }
    }

    /**
     * Choosing the effect that is already active returns early, so the preview is not reset.
     * Otherwise the buttons are re-highlighted using the old code, the field is updated, and the
     * view's preview is reset and redrawn at the current fullLevel.
     */
    private void changeFullEffect(int type) {
        if (fullEffectType == type) {
            return;
        }

        highlightEffectButtons(fullEffectType, type);

        fullEffectType = type;

        graffitiView.resetFullEffect();
        graffitiView.previewFullEffect(fullLevel, fullEffectType);
    }

    /**
     * buttonType 1 selects the text label and 2 the icon. The old label returns to txtcolor and
     * its icon loses the filter, then the new pair turns pink. If old and new resolve to the same
     * views, the pink is applied last and stays.
     */
    private void highlightEffectButtons(int oldEffect, int newEffect) {
        int oldId, newId;
        oldId = getEffectButtonId(oldEffect, 1);
        newId = getEffectButtonId(newEffect, 1);
        ((TextView) findViewById(oldId)).setTextColor(ContextCompat.getColor(this, R.color.txtcolor));
        ((TextView) findViewById(newId)).setTextColor(ContextCompat
                .getColor(this, R.color.pink));
        oldId = getEffectButtonId(oldEffect, 2);
        newId = getEffectButtonId(newEffect, 2);
        ((ImageView) findViewById(oldId)).clearColorFilter();
        ((ImageView) findViewById(newId)).setColorFilter(ContextCompat
                .getColor(this, R.color.pink));
    }

    /**
     * Used after a pick. If a view already exists it gets the new image in place and the controls
     * are reset; only when there is no view yet is one built on the UI thread, sized and added.
     * Any exception shows the load error and reopens the picker, so a failed image leads back to
     * choosing another one.
     */
    private void loadImage(Uri imageUri) {

        try {
            if (imageUri != null) {
                if (graffitiView != null) {
                    graffitiView.changeImage(imageUri);

                    resetControls();

                    // Both arrows get the black77 tint, which is the same starting state initViews
                    // sets.
                    setIconTint(R.id.img_back, false);
                    setIconTint(R.id.img_forward, false);

                } else {
                    graffitiView = new GraffitiView(this, imageUri);

                    graffitiView.setBlurSize(blurLevel);
                    editLayout.addView(graffitiView);
                    // Only this branch resizes editLayout, to the size the new view reports.
                    setEditorSize((int) graffitiView.getViewW(), (int) graffitiView.getViewH());

                    graffitiView.invalidate();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
            ImageUriPrefs.showMessage(getApplicationContext(),
                    getString(R.string.error_load_img_for_select));
            pickImage();

        }
    }

    /**
     * Codes 32–37 map to the point-effect (p_) views and 42–47 to the full-effect (f_) views. Any
     * other code falls back to the p_mosa views.
     */
    private int getEffectButtonId(int effectType, int buttonType) {

        // The p_mosa pair is the starting value, and code 33 also maps to it. buttonType 1 selects
        // the txt_ id and any other value the img_ id, so (46, 2) gives img_effect_f_mosa2.
        int viewId = (buttonType == 1 ? R.id.txt_effect_p_mosa : R.id.img_effect_p_mosa);
        switch (effectType) {
            case 32:
                viewId = (buttonType == 1 ? R.id.txt_effect_p_blur : R.id.img_effect_p_blur);
                break;
            case 33:
                viewId = (buttonType == 1 ? R.id.txt_effect_p_mosa : R.id.img_effect_p_mosa);
                break;
            case 36:
                viewId = (buttonType == 1 ? R.id.txt_effect_p_mosa2 : R.id.img_effect_p_mosa2);
                break;
            case 34:
                viewId = (buttonType == 1 ? R.id.txt_effect_p_mosa_tra
                        : R.id.img_effect_p_mosa_tra);
                break;
            case 37:
                viewId = (buttonType == 1 ? R.id.txt_effect_p_mosa_hon
                        : R.id.img_effect_p_mosa_hon);
                break;
            case 43:
                viewId = (buttonType == 1 ? R.id.txt_effect_f_mosa : R.id.img_effect_f_mosa);
                break;
            case 42:
                viewId = (buttonType == 1 ? R.id.txt_effect_f_blur : R.id.img_effect_f_blur);
                break;
            case 46:
                viewId = (buttonType == 1 ? R.id.txt_effect_f_mosa2 : R.id.img_effect_f_mosa2);
                break;
            case 44:
                viewId = (buttonType == 1 ? R.id.txt_effect_f_mosa_tra
                        : R.id.img_effect_f_mosa_tra);
                break;
            case 47:
                viewId = (buttonType == 1 ? R.id.txt_effect_f_mosa_hon
                        : R.id.img_effect_f_mosa_hon);
                break;
            default:
                break;
        }

        return viewId;
    }

    /**
     * Closes the picker and changes the effect only when the code differs. It then returns to the
     * main bottom menu and labels e_txt_blursize with the effect's name, where 32 and unknown
     * codes keep e_blursize. Afterwards it leaves move mode if that was on, or otherwise brings
     * the eraser back to painting with the new effect.
     */
    private void changePointEffect(int type) {
        pointEffectMenu = false;

        if (pointEffectType != type) {
            // The view is told first. highlightEffectButtons must still see the old
            // pointEffectType, so the field is updated last.
            graffitiView.setPointEffectType(type);

            highlightEffectButtons(pointEffectType, type);

            pointEffectType = type;

        }

        switchBottomMenu(R.id.edit_bottom_main_edit);

        String effectName = getString(R.string.e_blursize);
        switch (type) {
            case 33:
                effectName = getString(R.string.e_mosaic);
                break;
            case 34:
                effectName = getString(R.string.e_mosaic_tra);
                break;
            case 37:
                effectName = getString(R.string.e_mosaic_hone);
                break;
            case 36:
                effectName = getString(R.string.e_mosaic2);
                break;
            default:
                break;
        }
        ((TextView) findViewById(R.id.e_txt_blursize)).setText(effectName);

        // Only one of the two modes is unwound: if move mode was on, eraserMode keeps its value.
        if (moveModeOn) {
            moveModeOn = false;
            graffitiView.setTouchMove(moveModeOn);
            setMoveMode(moveModeOn);
        } else if (eraserMode) {
            // eraserMode was true, so this sets it false and setEditType receives
            // pointEffectType.
            eraserMode = !eraserMode;
            graffitiView.setEditType(eraserMode,
                    (eraserMode ? 39 : pointEffectType));

            setEditTypeIcon(eraserMode);
            // The level icon returns from 0, used while erasing, to the stored blurLevel.
            setLevelIcon(R.id.img_blursize, blurLevel);
        }
    }

    /**
     * Upper bound for cycling both blurLevel and fullLevel. setLevelIcon looks up drawables
     * btn_level0 to btn_level5 for these values, so each of those names must exist.
     */
    private int maxLevel = 5;

    /**
     * Called only from onCreate. It builds the GraffitiView on a background thread through
     * LoadImageTask. This catch covers only failures while starting the task.
     */
    private void loadImageAsync(Uri imageUri) {

        try {
            if (imageUri != null) {
                new LoadImageTask(this).execute(imageUri);
            }
        } catch (Exception e) {
            ImageUriPrefs.showMessage(getApplicationContext(),
                    getString(R.string.error_load_img_for_select));
            pickImage();
        }
    }

    /**
     * Static and holding only a WeakReference to the Activity, so a pending task does not keep a
     * closed editor alive. Each callback checks again that the editor still exists and is not
     * finishing.
     */
    public static class LoadImageTask extends AsyncTask<Uri, Integer, Long> {
        private WeakReference<AEdit> editRef;
        ProgressDialog progressDialog;

        LoadImageTask(AEdit editor) {
            editRef = new WeakReference<AEdit>(editor);
        }

        @Override
        protected Long doInBackground(Uri... params) {

            AEdit editor = editRef.get();
            if (editor != null && !editor.isFinishing()) {
                // The view is built off the UI thread and stored straight into the Activity's
                // field. Attaching it to the layout is left to onPostExecute, which runs on the UI
                // thread.
                editor.graffitiView = new GraffitiView(editor, params[0]);
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        protected void onPostExecute(Long result) {

            AEdit editor = editRef.get();
            if (editor != null && !editor.isFinishing()) {
                // checkImageLoaded clears needsImage. If that happened during the load,
                // handleLoadError releases the new view and reopens the picker instead of showing
                // it.
                if (editor.needsImage == false) {
                    editor.handleLoadError();
                } else {
                    // A null view means doInBackground skipped building it, so nothing is
                    // attached. These steps match the new-view branch of loadImage.
                    if (editor.graffitiView != null) {
                        editor.graffitiView.setBlurSize(editor.blurLevel);
                        editor.editLayout.addView(editor.graffitiView);
                        editor.setEditorSize((int) editor.graffitiView.getViewW(), (int) editor.graffitiView.getViewH());
                        editor.graffitiView.invalidate();
                    }
                }

                if (progressDialog != null && progressDialog.isShowing())
                    progressDialog.dismiss();

                // Cleared after either outcome. checkImageLoaded reads it to decide whether to go
                // to ATop right away.
                editor.imageLoading = false;
            }

        }

        /**
         * Shows a spinner that cannot be cancelled and marks imageLoading. If the dialog cannot be
         * shown, the error is swallowed and the load still starts.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("InlinedApi")
        @Override
        protected void onPreExecute() {
            AEdit editor = editRef.get();
            if (editor != null && !editor.isFinishing()) {
                try {
                    progressDialog = new ProgressDialog(editor, ProgressDialog.THEME_HOLO_LIGHT);
                    progressDialog.setCancelable(false);
                    progressDialog.setMessage(editor.getString(R.string.loading));
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                    if (!progressDialog.isShowing())
                        progressDialog.show();
                } catch (Exception e) {
                    e.getMessage();
                }
                editor.imageLoading = true;
            }

        }

    }

    /**
     * Passes the offset type to the view and moves the pink highlight. If the offset bar is at 0
     * it is set to its midpoint; that setProgress fires the bar's listener, so with a max of 40
     * the view gets setOffset(40). The previous icon is filtered white again rather than cleared.
     */
    private void selectOffset(int type) {
        if (graffitiView != null) {
            graffitiView.setOffsetType(type);
        }

        SeekBar seekBar = (SeekBar) findViewById(R.id.offset_seekbar);
        if (seekBar.getProgress() == 0) {
            seekBar.setProgress(seekBar.getMax() / 2);
        }

        // Builds the view name from the type with zero padding below 10, so 2 gives offset_img_02
        // and 12 gives offset_img_12.
        String imageIdStr = "offset_img_" + (type < 10 ? ("0" + type) : type);
        int imageId = getResources().getIdentifier(imageIdStr, "id", getPackageName());
        if (offsetImageId != imageId) {
            ((ImageView) findViewById(offsetImageId)).setColorFilter(ContextCompat
                    .getColor(this, R.color.white));
            ((ImageView) findViewById(imageId)).setColorFilter(ContextCompat
                    .getColor(this, R.color.pink));
            offsetImageId = imageId;
        }
    }

    /**
     * Looks the drawable up by name, btn_level plus the number, so level 3 loads btn_level3. Level
     * 0 is the icon shown while erasing.
     */
    private void setLevelIcon(int viewId, int level) {
        String resStr = "btn_level" + level;
        int drawableId = getResources().getIdentifier(resStr, "drawable", getPackageName());
        ((ImageView) findViewById(viewId)).setImageDrawable(getResources().getDrawable(drawableId));
    }

    /**
     * Labels e_txt_edittype with the straight or freehand string. It runs after the long-press
     * dialog's OK.
     */
    private void setEditTypeText(boolean isStraight) {
        if (isStraight) {
            ((TextView) findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_straight));
        } else {
            ((TextView) findViewById(R.id.e_txt_edittype)).setText(getString(R.string.line_freehand));
        }
    }

    /**
     * Id of the bottom menu currently shown. switchBottomMenu swaps it, and onCreate sets the
     * starting value after initViews.
     */
    private int bottomMenuId;
    /**
     * Id of the highlighted offset icon. initViews starts it at offset_img_00 before any
     * selectOffset call.
     */
    private int offsetImageId;

    /**
     * Registers this Activity as the listener for the toolbar views, tints both arrows black77,
     * highlights the starting offset and effect buttons, and attaches seek bar and touch
     * listeners. Every listener here checks graffitiView for null, because the view is created
     * later. This must run after setContentView.
     */
    private void initViews() {
        editLayout = (RelativeLayout) findViewById(R.id.layout_edit);

        findViewById(R.id.img_fulledit).setOnClickListener(this);
        findViewById(R.id.img_save).setOnClickListener(this);
        findViewById(R.id.img_clear).setOnClickListener(this);
        findViewById(R.id.img_adjust).setOnClickListener(this);
        findViewById(R.id.img_offset).setOnClickListener(this);
        findViewById(R.id.e_txt_fulledit).setOnClickListener(this);
        findViewById(R.id.e_txt_save).setOnClickListener(this);
        findViewById(R.id.e_txt_clear).setOnClickListener(this);
        findViewById(R.id.e_txt_adjust).setOnClickListener(this);
        findViewById(R.id.e_txt_offset).setOnClickListener(this);

        findViewById(R.id.save_type01).setOnClickListener(this);
        findViewById(R.id.save_type02).setOnClickListener(this);
        findViewById(R.id.save_type_back).setOnClickListener(this);
        findViewById(R.id.t_save_type01).setOnClickListener(this);
        findViewById(R.id.t_save_type02).setOnClickListener(this);
        findViewById(R.id.t_save_type01_d).setOnClickListener(this);
        findViewById(R.id.t_save_type02_d).setOnClickListener(this);
        findViewById(R.id.t_save_type_back).setOnClickListener(this);

        findViewById(R.id.img_blursize).setOnClickListener(this);
        findViewById(R.id.img_back).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_back)).setColorFilter(ContextCompat
                .getColor(this, R.color.black77));
        findViewById(R.id.img_forward).setOnClickListener(this);
        ((ImageView) findViewById(R.id.img_forward)).setColorFilter(ContextCompat
                .getColor(this, R.color.black77));
        findViewById(R.id.img_menu).setOnClickListener(this);

        setLevelIcon(R.id.img_blursize, blurLevel);

        findViewById(R.id.img_effect_p_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_p_mosa_hon).setOnClickListener(this);

        findViewById(R.id.img_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.img_effect_f_mosa_hon).setOnClickListener(this);

        findViewById(R.id.img_full_fix).setOnClickListener(this);
        findViewById(R.id.img_full_plus).setOnClickListener(this);
        findViewById(R.id.img_full_cancel).setOnClickListener(this);
        findViewById(R.id.img_full_minus).setOnClickListener(this);

        findViewById(R.id.txt_effect_f_blur).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa2).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_tra).setOnClickListener(this);
        findViewById(R.id.txt_effect_f_mosa_hon).setOnClickListener(this);

        findViewById(R.id.edit_full_level).setOnClickListener(this);

        findViewById(R.id.move_btn_zoom_in).setOnClickListener(this);
        findViewById(R.id.move_btn_zoom_out).setOnClickListener(this);
        findViewById(R.id.move_btn_center_up).setOnClickListener(this);
        findViewById(R.id.move_btn_angle).setOnClickListener(this);
        findViewById(R.id.move_btn_close).setOnClickListener(this);

        // Must be set before selectOffset runs, because that method recolours the previous id.
        this.offsetImageId = R.id.offset_img_00;
        findViewById(R.id.offset_img_00).setOnClickListener(this);
        findViewById(R.id.offset_img_01).setOnClickListener(this);
        findViewById(R.id.offset_img_02).setOnClickListener(this);
        ((ImageView) findViewById(offsetImageId)).setColorFilter(ContextCompat.getColor(this,
                R.color.pink));

        // The starting effects are set directly. highlightEffectButtons is then called with 33 and
        // 43 as the old codes, so those buttons are reset to the normal colour while 32 and 42
        // turn pink.
        pointEffectType = 32;
        fullEffectType = 42;

        highlightEffectButtons(33, pointEffectType);
        highlightEffectButtons(43, fullEffectType);

        // edit_type has both listeners: a tap toggles the eraser, and a long press opens the
        // line-style dialog.
        findViewById(R.id.edit_type).setOnLongClickListener(this);
        findViewById(R.id.edit_type).setOnClickListener(this);

        findViewById(R.id.edit_move).setOnClickListener(this);

        mainSeekBar = (SeekBar) findViewById(R.id.amain_seekbar);
        mainSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Progress 0 maps to width 1 rather than 0; otherwise the width is twice the
                // progress, so 25 gives 50.
                if (progress == 0) {
                    pathSize = 1;
                } else {
                    pathSize = progress * 2;
                }

                if (graffitiView != null) {
                    graffitiView.setPathSize(pathSize);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        ((SeekBar) findViewById(R.id.offset_seekbar))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Keeps the last doubled value so the release handler can send it again. Each
                    // change already sends progress * 2, so progress 15 sends 30.
                    private int lastOffset = 0;

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {
                        lastOffset = progress * 2;

                        if (graffitiView != null) {
                            graffitiView.setOffset(progress * 2);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                        if (graffitiView != null) {
                            graffitiView.setOffset(lastOffset);
                        }
                    }
                });

        findViewById(R.id.img_cancel_bright).setOnClickListener(this);
        findViewById(R.id.img_cancel_saturation).setOnClickListener(this);
        findViewById(R.id.img_cancel_contrast).setOnClickListener(this);
        findViewById(R.id.img_cancel_hue).setOnClickListener(this);
        findViewById(R.id.img_cancel_warmth).setOnClickListener(this);

        findViewById(R.id.adjust_gone).setOnClickListener(this);
        ((ImageView) findViewById(R.id.adjust_comparison)).setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {

                        // Pressing shows the original image and lifting shows the edited one
                        // again. Returning true keeps the gesture, so the UP event reaches this
                        // listener.
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {

                            if (graffitiView != null) {
                                graffitiView.setSeeOriginal(true);
                            }

                        } else if (event.getAction() == MotionEvent.ACTION_UP) {

                            if (graffitiView != null) {
                                graffitiView.setSeeOriginal(false);
                            }
                        }
                        return true;
                    }
                });

        ((SeekBar) findViewById(R.id.seekbar_bright))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Releasing a bar recomputes whether the comparison button shows and makes the
                    // other rows visible again. Touching a bar hides the other rows so that only
                    // the dragged one remains. The four other adjustment bars below follow the
                    // same pattern.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hasAdjustments();
                        highlightSeekLayout(false, R.id.layout_seek_bright);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_bright);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (graffitiView != null) {
                            // Brightness is centred: progress 50 sends 0, and progress 0 sends
                            // -50.
                            graffitiView.setBrightPaint(progress - 50);
                        }
                    }
                });

        ((SeekBar) findViewById(R.id.seekbar_contrast))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hasAdjustments();
                        highlightSeekLayout(false, R.id.layout_seek_contrast);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_contrast);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (graffitiView != null) {
                            // Contrast and saturation send the raw progress, with no offset.
                            graffitiView.setContrast(progress);
                        }
                    }
                });

        ((SeekBar) findViewById(R.id.seekbar_saturation))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hasAdjustments();
                        highlightSeekLayout(false, R.id.layout_seek_saturation);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_saturation);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (graffitiView != null) {
                            graffitiView.setSaturation(progress);
                        }
                    }
                });

        ((SeekBar) findViewById(R.id.seekbar_warmth))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hasAdjustments();
                        highlightSeekLayout(false, R.id.layout_seek_warmth);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_warmth);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (graffitiView != null) {
                            // Warmth is never sent as 0: progress 0 is raised to 1 first.
                            if (progress == 0) {
                                progress = 1;
                            }
                            graffitiView.setWarmth(progress);
                        }
                    }
                });

        ((SeekBar) findViewById(R.id.seekbar_hue))
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        hasAdjustments();
                        highlightSeekLayout(false, R.id.layout_seek_hue);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        highlightSeekLayout(true, R.id.layout_seek_hue);
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                            boolean fromUser) {

                        if (graffitiView != null) {
                            // Hue is shifted by 180, so progress 180 sends 0 and progress 0 sends
                            // -180.
                            graffitiView.setHue(progress - 180);
                        }
                    }
                });

    }

    /**
     * Steps fullLevel by one with wrap-around in 0..maxLevel: +1 from 5 gives 0, and -1 from 0
     * gives 5. A value of 0 leaves the level alone but still refreshes the preview and icon.
     * graffitiView must be non-null, and every caller checks that.
     */
    private void adjustFullLevel(int value) {
        if (value > 0) {
            if (fullLevel == maxLevel) {
                fullLevel = 0;
            } else {
                fullLevel++;
            }
        } else if (value < 0) {
            if (fullLevel == 0) {
                fullLevel = maxLevel;
            } else {
                fullLevel--;
            }
        }

        graffitiView.previewFullEffect(fullLevel, fullEffectType);
        setLevelIcon(R.id.edit_full_level, fullLevel);
    }

    /**
     * Only changes from GONE to VISIBLE and from VISIBLE to GONE are applied, each with a slide
     * animation. If the view is INVISIBLE, or INVISIBLE is requested, nothing changes, so a row
     * hidden by highlightSeekLayout is not shown again here.
     */
    private void setViewVisibility(int viewId, int value) {
        View view = findViewById(viewId);
        if (value == View.VISIBLE) {
            if (view.getVisibility() == View.GONE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_in_animation));
                view.setVisibility(View.VISIBLE);
            }
        } else if (value == View.GONE) {
            if (view.getVisibility() == View.VISIBLE) {
                view.setAnimation(AnimationUtils.loadAnimation(this, R.anim.y_out_animation));
                view.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Shows the on or off edit-type drawable. setMoveMode also calls this when leaving move mode.
     */
    private void setEditTypeIcon(boolean isActive) {
        if (isActive) {
            ((ImageView) findViewById(R.id.edit_type))
                    .setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_edit_type_on));
        } else {
            ((ImageView) findViewById(R.id.edit_type))
                    .setImageDrawable(getResources().getDrawable(
                            R.drawable.btn_edit_type_off));
        }
    }

    /**
     * Does nothing when that menu is already current. Otherwise the old menu is animated out, the
     * new one in, and topMenuId is updated last so the next call hides the right view.
     */
    private void switchTopMenu(int viewId) {
        if (topMenuId != viewId) {
            setViewVisibility(topMenuId, View.GONE);
            setViewVisibility(viewId, View.VISIBLE);
            topMenuId = viewId;
        }
    }

    /**
     * Changes only the visuals, the bottom menu and the guide flag. Callers set moveModeOn and
     * call graffitiView.setTouchMove before this. Leaving move mode also redraws the edit-type
     * icon from eraserMode.
     */
    private void setMoveMode(boolean flag) {

        if (flag) {
            ((ImageView) findViewById(R.id.edit_move)).setColorFilter(ContextCompat
                    .getColor(this, R.color.pink));
            ((TextView) findViewById(R.id.e_txt_move))
                    .setTextColor(ContextCompat.getColor(this, R.color.pink));

            switchBottomMenu(R.id.edit_bottom_move);

            if (graffitiView != null) {
                graffitiView.setFlagGuide(false);
            }

        } else {

            ((ImageView) findViewById(R.id.edit_move)).clearColorFilter();
            ((TextView) findViewById(R.id.e_txt_move))
                    .setTextColor(ContextCompat.getColor(this, R.color.white));

            setEditTypeIcon(eraserMode);
            switchBottomMenu(R.id.edit_bottom_main_edit);

            if (graffitiView != null) {
                graffitiView.setFlagGuide(true);
            }

        }
    }

    /**
     * Returns true only when the adjust menu was open and is now closed. The icon's tint is
     * cleared by passing true to setIconTint, and setAdjustMenu then hides the sub menu.
     */
    private boolean closeAdjustMenu() {

        boolean closed = false;
        if (adjustMode) {
            adjustMode = !adjustMode;
            closed = !adjustMode;
            setIconTint(R.id.img_adjust, closed);
            setAdjustMenu(adjustMode);

            closed = true;
        }
        return closed;
    }

    /**
     * Same swap as switchTopMenu, for the bottom menu. It is a no-op when the id is already
     * current.
     */
    private void switchBottomMenu(int viewId) {

        if (bottomMenuId != viewId) {
            setViewVisibility(bottomMenuId, View.GONE);
            setViewVisibility(viewId, View.VISIBLE);

            bottomMenuId = viewId;
        }
    }

    /**
     * Turns the icon and label pink while open and clears them when closed. The brush bar is
     * disabled while the menu is open. graffitiView is used without a null check, so callers must
     * already have a view.
     */
    private void setAdjustMenu(boolean flag) {

        if (flag) {
            setViewVisibility(R.id.sub_menu_adjust, View.VISIBLE);

            ((ImageView) findViewById(R.id.img_adjust))
                    .setColorFilter(ContextCompat.getColor(this, R.color.pink));
            ((TextView) findViewById(R.id.e_txt_adjust))
                    .setTextColor(ContextCompat.getColor(this, R.color.pink));

        } else {
            setViewVisibility(R.id.sub_menu_adjust, View.GONE);

            ((ImageView) findViewById(R.id.img_adjust)).clearColorFilter();
            ((TextView) findViewById(R.id.e_txt_adjust)).setTextColor(ContextCompat
                    .getColor(this, R.color.white));
        }

        mainSeekBar.setEnabled(!flag);
        graffitiView.setAdjustMenu(flag);
    }

    /**
     * A bar counts as adjusted when its progress differs from half its max, which is the value
     * resetSeekBar restores. One bar off centre is enough to make the comparison button visible.
     * The result is returned and is also applied through setComparisonVisible.
     */
    private boolean hasAdjustments() {

        int[] seekBarIds = new int[] {
                R.id.seekbar_bright,
                R.id.seekbar_contrast,
                R.id.seekbar_saturation,
                R.id.seekbar_warmth,
                R.id.seekbar_hue
        };

        boolean hasAdjust = false;

        for (int i : seekBarIds) {
            hasAdjust |= ((SeekBar) findViewById(i)).getProgress() != ((SeekBar) findViewById(i))
                    .getMax() / 2;
        }

        setComparisonVisible(hasAdjust);

        return hasAdjust;
    }

    /**
     * Asks only when a view exists, since the dialog's yes handler calls graffitiView.clearAll.
     */
    private void confirmClearAll() {
        if (graffitiView != null) {
            showConfirmDialog(dialogClearAll);
        }
    }

    /**
     * Builds a yes/no dialog for one of the three dialog codes. From Ice Cream Sandwich on it
     * wraps the context in the device default dialog theme. No and the outside area simply dismiss
     * the dialog.
     */
    private void showConfirmDialog(int which) {

        DialogInterface.OnClickListener listener = null;

        AlertDialog.Builder alertDialogBuilder = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }

        switch (which) {
            case dialogFinish:

                alertDialogBuilder.setMessage(getString(R.string.really_tfinish));

                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        goToTop();
                    }
                };

                alertDialogBuilder.setPositiveButton(getString(R.string.yes), listener);
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

                break;
            case dialogClearAll:
                alertDialogBuilder.setMessage(getString(R.string.really_clearall));

                // After the view clears, each adjustment bar is returned to its midpoint.
                // resetSeekBar also rechecks hasAdjustments, so the comparison button hides once
                // all five are centred.
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        setIconTint(R.id.img_back, false);
                        setIconTint(R.id.img_forward, false);

                        graffitiView.clearAll();

                        resetSeekBar(R.id.seekbar_bright);
                        resetSeekBar(R.id.seekbar_contrast);
                        resetSeekBar(R.id.seekbar_saturation);
                        resetSeekBar(R.id.seekbar_warmth);
                        resetSeekBar(R.id.seekbar_hue);
                    }
                };

                alertDialogBuilder.setPositiveButton(getString(R.string.yes), listener);
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

                break;
            case dialogSaveBack:

                alertDialogBuilder.setMessage(getString(R.string.save_type_back_message));

                // Yes abandons the save-type selection and goes back to modeEdit.
                listener = new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        resetSaveState();
                    }
                };

                alertDialogBuilder.setPositiveButton(getString(R.string.yes), listener);
                alertDialogBuilder.setNegativeButton(getString(R.string.no), null);

                break;
            default:
                break;
        }

        // アラートダイアログの作成と表示
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space, so the layout does not shift when it
     * appears.
     */
    private void setComparisonVisible(boolean hasAdjust) {
        if (hasAdjust) {
            findViewById(R.id.adjust_comparison).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.adjust_comparison).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides the selection panel, enables the brush bar and hides the guide, then sets
     * modeAfterSave before rendering and saving. While that mode holds, onClick reacts only to
     * save-type buttons until resetAfterSave or the back key returns to modeEdit.
     */
    private void finishSaveSelect() {
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        mainSeekBar.setEnabled(true);
        if (graffitiView != null) {
            graffitiView.setFlagGuide(false);
        }

        mode = modeAfterSave;
        prepareSave();
    }

    /**
     * A consent status of -10 skips loading. Status 10 sends a default request, and any other
     * value adds npa=1 to the AdMobAdapter extras, which asks for non-personalized ads. The layout
     * id must point at an AdView.
     */
    private void loadAd(int layoutId) {
        adView = (AdView) findViewById(layoutId);

        int i = AdConfig.getConsentStatus(getApplicationContext());
        if (i == -10) { return; }
        // 広告表示を有効化
        AdRequest loadAdRequest;
        if (i == 10) {
            loadAdRequest = new AdRequest.Builder().build();
        } else {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");

            loadAdRequest = new AdRequest.Builder()
                    .addNetworkExtrasBundle(AdMobAdapter.class, extras).build();
        }

        adView.loadAd(loadAdRequest);
    }

    /**
     * Passes the saved file's URI string and the rating flag to ASave under requestSave.
     * onActivityResult then either goes to ATop on RESULT_OK or returns to editing.
     */
    private void openSaveScreen(boolean flag) {
        Intent i = new Intent(this, ASave.class);
        i.putExtra("SEND_IMAGE_URI", sharedImagePath);
        i.putExtra("SEND_AKE_RATING", flag);
        startActivityForResult(i, requestSave);
        overridePendingTransition(R.anim.in_anim, R.anim.out_anim);
    }

    /**
     * Returns to modeEdit, ends the view's save state and shows its guide again. It checks
     * graffitiView for null, unlike resetSaveState.
     */
    private void resetAfterSave() {
        mode = modeEdit;
        if (graffitiView != null) {
            graffitiView.setSaveTime(false);
            graffitiView.setFlagGuide(true);
        }

    }

    /**
     * Backs out of the save-type selection without saving. The panel hides and the brush bar is
     * enabled again.
     */
    private void resetSaveState() {
        mode = modeEdit;
        findViewById(R.id.edit_select_save).setVisibility(View.GONE);
        mainSeekBar.setEnabled(true);
        graffitiView.setSaveTime(false);
    }

    /**
     * Clears the flag, asks the view to drop the full-effect preview and restores the main menus.
     */
    private void cancelFullEdit() {
        fullEditMode = false;
        graffitiView.cancelFullEdit();
        showMainMenu();
    }

    /**
     * The bottom menu follows moveModeOn, so the move controls come back if move mode is still on.
     */
    private void showMainMenu() {
        switchTopMenu(R.id.edit_top_main_edit);
        switchBottomMenu(moveModeOn ? R.id.edit_bottom_move : R.id.edit_bottom_main_edit);

        graffitiView.setFlagGuide(true);
    }

    /**
     * Any earlier save bitmap is recycled before a new one is fetched, so only one full-size copy
     * is held. Throwable is caught so that an OutOfMemoryError while rendering does not crash the
     * editor; the error is shown and editing goes on.
     */
    private void prepareSave() {
        try {
            if (editedBitmap != null) {
                if (!editedBitmap.isRecycled()) {
                    editedBitmap.recycle();
                }
                editedBitmap = null;
            }
            // The view renders the image for output. When save_type02 was chosen, applySaveType
            // has already run in onClick.
            editedBitmap = graffitiView.getSaveImg();

            String savedUri = PreferenceManager.getDefaultSharedPreferences(this)
                    .getString(getResources().getString(R.string.get_img_uri), "save");
            if (!savedUri.equals(savedUri)) {
                editedBitmap.recycle();
            }

            // saveImage reads editedBitmap, so it must run after the field is set above.
            saveImage();
        } catch (Throwable e) {
            e.printStackTrace();
            ImageUriPrefs.showMessage(getApplicationContext(), getString(R.string.save_error));
            resetAfterSave();
        }
    }

    /**
     * Compresses editedBitmap to JPEG at quality 100 in memory, writes it to a new timestamped
     * file and has the media scanner index it. A FileNotFoundException, thrown when the file
     * cannot be created, gets its own message; any other failure shows the general save error.
     * Both failure paths return to editing.
     */
    private void saveImage() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        editedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        String outputFile = createOutputPath();
        setPendingUri(Uri.parse(outputFile));

        boolean isSaveSuccess = true;
        boolean isFileNotFoundError = false;

        try {
            // The stream is closed in finally even if the write throws. The scan runs only after a
            // successful write and close.
            FileOutputStream fos = new FileOutputStream(outputFile);
            try {
                fos.write(out.toByteArray());
            } finally {
                fos.close();
            }
            scanSavedFile(outputFile);
        } catch (FileNotFoundException e) {
            isFileNotFoundError = true;
            isSaveSuccess = false;
        } catch (Exception e) {
            e.printStackTrace();
            isSaveSuccess = false;
        }

        if (Build.VERSION.SDK_INT >= 24) {
            sharedImagePath = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", new File(outputFile)).toString();
        } else {
            sharedImagePath = "file://" + Uri.parse(outputFile);
        }

        if (isSaveSuccess) {

            // When the Activity is paused, no screen is opened and editing resumes at once.
            if (this.isResumed) {

                // Each branch opens ASave and shows the saved message; only the flag differs. It
                // is true only when ratings are asked for and savedCount % 4 is 3, as with 3 or 7.
                if (askRatings) {
                    if (savedCount != 0
                            && (savedCount % 4) == 3) {
                        openSaveScreen(true);
                        ImageUriPrefs.showMessage(getApplicationContext(),
                                getString(R.string.saved));
                    } else {
                        openSaveScreen(false);
                        ImageUriPrefs.showMessage(getApplicationContext(),
                                getString(R.string.saved));
                    }
                } else {
                    openSaveScreen(false);
                    ImageUriPrefs.showMessage(getApplicationContext(),
                            getString(R.string.saved));
                }

            } else {
                resetAfterSave();
            }

        } else {
            String mes = "";
            if (isFileNotFoundError) {
                mes = (getString(R.string.save_error_file));
            } else {
                mes = (getString(R.string.save_error));
            }
            ImageUriPrefs.showMessage(getApplicationContext(),
                    mes);
            resetAfterSave();
        }
    }

    private final int requestSave = 222;

    /**
     * True while the brush erases. The view then gets code 39 instead of pointEffectType, and the
     * level icon shows 0.
     */
    private boolean eraserMode = false;

    /**
     * True while touches move the image. Most other mode switches turn it off first with
     * setTouchMove and setMoveMode.
     */
    private boolean moveModeOn = false;

    private void pickImage() {
        fromCropped = false;

        System.gc();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");
            startActivityForResult(intent, requestPick);
        } else {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, requestGetContent);
        }
    }

    /**
     * Runs after a new image replaces the old one. The brush bar returns to 25, which sends width
     * 50, and adjust and move modes are switched off.
     */
    private void resetControls() {
        if (mainSeekBar != null) {
            mainSeekBar.setProgress(25);
        }

        if (adjustMode) {
            adjustMode = !adjustMode;
            setIconTint(R.id.img_adjust, !adjustMode);
        }
        if (moveModeOn) {
            moveModeOn = !moveModeOn;
            setMoveMode(moveModeOn);
        }
    }

    /**
     * Holds the long-press dialog's choice until OK copies it into straightLine. Cancel leaves
     * straightLine as it was.
     */
    private void setPendingStraight(boolean val) {
        pendingStraight = val;
    }

    /**
     * needsImage is cleared by checkImageLoaded, and imageLoading is true while LoadImageTask
     * runs. Both are package-private so the static task can read and set them.
     */
    boolean needsImage = true;
    boolean imageLoading = false;

    /**
     * Releases and drops any view that was built, shows the load error and reopens the picker.
     */
    private void handleLoadError() {

        if (graffitiView != null) {
            graffitiView.release();
        }
        graffitiView = null;
        ImageUriPrefs
                .showMessage(getApplicationContext(), getString(R.string.error_load_img_for_select));
        pickImage();
    }

    /**
     * Yes, or cancelling the dialog with back or an outside tap, reopens the picker. The cancel
     * button goes to ATop instead.
     */
    private void showLoadErrorDialog() {
        DialogInterface.OnClickListener listener = null;

        AlertDialog.Builder alertDialogBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            alertDialogBuilder = new AlertDialog.Builder(new ContextThemeWrapper(this,
                    android.R.style.Theme_DeviceDefault_Dialog));
        } else {
            alertDialogBuilder = new AlertDialog.Builder(this);
        }
        alertDialogBuilder.setMessage(getString(R.string.error_load_img_for_select));

        listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                pickImage();
            }
        };

        alertDialogBuilder.setPositiveButton(getString(R.string.yes), listener);

        listener = new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                goToTop();
            }
        };

        alertDialogBuilder.setNegativeButton(getString(R.string.cancel), listener);

        alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pickImage();
            }
        });

        // アラートダイアログの作成と表示
        alertDialogBuilder.create();
        alertDialogBuilder.show();
    }

    /**
     * Starts ATop with CALL_TOP set to true and finishes this Activity, so the editor does not
     * stay on the back stack.
     */
    private void goToTop() {
        Intent intent = new Intent(this, ATop.class);
        intent.putExtra("CALL_TOP", true);
        startActivity(intent);
        finish();
    }

    /**
     * Sizes toolbar rows as equal shares of dispWidth: five-item rows get a fifth and six-item
     * rows a sixth. With dispWidth 1080, the move and effect rows get 216 each and the main row
     * 180. The offset bar gets 1080 - 3 × 180 = 540. The last row shares, in four, what is left
     * after blurbtn_size, seek_width and ten standard margins.
     */
    public void layoutButtons() {
        Resources res = getResources();

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        dispWidth = sp.getInt(res.getString(R.string.set_disp_width), 200);

        ArrayList<Integer> ids = new ArrayList<Integer>();

        ids.clear();
        ids.add(R.id.move_btn_zoom_in);
        ids.add(R.id.move_btn_zoom_out);
        ids.add(R.id.move_btn_angle);
        ids.add(R.id.move_btn_center_up);
        ids.add(R.id.move_btn_close);
        ids.add(R.id.move_txt_zoom_in);
        ids.add(R.id.move_txt_zoom_out);
        ids.add(R.id.move_txt_angle);
        ids.add(R.id.move_txt_center_up);
        ids.add(R.id.move_txt_close);
        setViewsWidth(ids, (int) (dispWidth / 5f));

        ids.clear();
        ids.add(R.id.img_effect_p_blur);
        ids.add(R.id.img_effect_p_mosa);
        ids.add(R.id.img_effect_p_mosa2);
        ids.add(R.id.img_effect_p_mosa_tra);
        ids.add(R.id.img_effect_p_mosa_hon);
        ids.add(R.id.txt_effect_p_blur);
        ids.add(R.id.txt_effect_p_mosa);
        ids.add(R.id.txt_effect_p_mosa2);
        ids.add(R.id.txt_effect_p_mosa_tra);
        ids.add(R.id.txt_effect_p_mosa_hon);
        setViewsWidth(ids, (int) (dispWidth / 5f));

        ids.clear();
        ids.add(R.id.img_full_cancel);
        ids.add(R.id.img_full_plus);
        ids.add(R.id.edit_full_level);
        ids.add(R.id.img_full_minus);
        ids.add(R.id.img_full_fix);
        ids.add(R.id.e_txt_full_cancel);
        ids.add(R.id.e_txt_full_plus);
        ids.add(R.id.e_txt_full_fix);
        ids.add(R.id.e_txt_full_minus);
        ids.add(R.id.e_txt_full_fix);
        setViewsWidth(ids, (int) (dispWidth / 5f));

        ids.clear();
        ids.add(R.id.img_effect_f_blur);
        ids.add(R.id.img_effect_f_mosa);
        ids.add(R.id.img_effect_f_mosa2);
        ids.add(R.id.img_effect_f_mosa_tra);
        ids.add(R.id.img_effect_f_mosa_hon);
        ids.add(R.id.txt_effect_f_blur);
        ids.add(R.id.txt_effect_f_mosa);
        ids.add(R.id.txt_effect_f_mosa2);
        ids.add(R.id.txt_effect_f_mosa_tra);
        ids.add(R.id.txt_effect_f_mosa_hon);
        setViewsWidth(ids, (int) (dispWidth / 5f));

        ids.clear();
        ids.add(R.id.img_fulledit);
        ids.add(R.id.img_offset);
        ids.add(R.id.img_clear);
        ids.add(R.id.img_adjust);
        ids.add(R.id.edit_move);
        ids.add(R.id.img_save);
        ids.add(R.id.e_txt_fulledit);
        ids.add(R.id.e_txt_offset);
        ids.add(R.id.e_txt_clear);
        ids.add(R.id.e_txt_adjust);
        ids.add(R.id.e_txt_move);
        ids.add(R.id.e_txt_save);
        setViewsWidth(ids, (int) (dispWidth / 6f));

        ids.clear();
        ids.add(R.id.offset_img_00);
        ids.add(R.id.offset_img_01);
        ids.add(R.id.offset_img_02);
        ids.add(R.id.e_txt_blursize);
        ids.add(R.id.e_txt_blursize);
        ids.add(R.id.e_txt_blursize);
        float viewWidth = dispWidth / 6f;
        setViewsWidth(ids, (int) viewWidth);

        SeekBar offsetBar = (SeekBar) findViewById(R.id.offset_seekbar);
        ViewGroup.LayoutParams params = offsetBar.getLayoutParams();
        params.width = (int) (dispWidth - viewWidth * 3f);
        offsetBar.setLayoutParams(params);

        // ハンバーガーのレイアウト
        ids.clear();
        ids.add(R.id.img_blursize);
        ids.add(R.id.img_back);
        ids.add(R.id.img_forward);
        ids.add(R.id.img_menu);
        ids.add(R.id.e_txt_blursize);
        ids.add(R.id.e_txt_back);
        ids.add(R.id.e_txt_forward);
        ids.add(R.id.e_txt_menu);

        float etcWidth = res.getDimension(R.dimen.blurbtn_size) +
                res.getDimension(R.dimen.seek_width) +
                res.getDimension(R.dimen.standard) * 10;
        setViewsWidth(ids, (int) ((dispWidth - etcWidth) / 4));
    }

    /**
     * Puts the bar back at max / 2, which its listener turns into a neutral value (for brightness
     * with max 100, 50 - 50 = 0). It then rechecks whether the comparison button shows.
     */
    public void resetSeekBar(int ref) {
        ((SeekBar) findViewById(ref)).setProgress(((SeekBar) findViewById(ref)).getMax() / 2);
        hasAdjustments();

    }

    /**
     * Resizes editLayout to exactly the given size. The callers pass the view's own dimensions
     * after adding it.
     */
    public void setEditorSize(int width, int height) {
        ViewGroup.LayoutParams params = editLayout.getLayoutParams();
        params.width = width;
        params.height = height;
        editLayout.setLayoutParams(params);
    }

    /**
     * Has MediaScannerConnection index the new JPEG so it reaches the media store. No completion
     * callback is registered.
     */
    public void scanSavedFile(String outputFile) {
        MediaScannerConnection.scanFile(this, new String[] {
                        outputFile
                }, new String[] {
                        "image/jpeg"
                },
                null);
    }

    /**
     * リドゥ、アンドゥボタンの状態変更
     */
    public void setUndoRedoEnabled(boolean undoRedoFlag) {
        // true tints img_back black77. false clears img_back's tint and tints img_forward.
        if (undoRedoFlag) {
            setIconTint(R.id.img_back, false);

        } else {
            setIconTint(R.id.img_back, true);
            setIconTint(R.id.img_forward, false);
        }
    }

    /**
     * While a bar is dragged (flag true), the other four rows turn INVISIBLE and the dragged row's
     * background becomes transparent. On release the rows come back and the menu background
     * returns. INVISIBLE keeps each row's space, so the dragged bar does not move.
     */
    public void highlightSeekLayout(boolean flag, int checkId) {

        int[] layouts = new int[] {
                R.id.layout_seek_bright,
                R.id.layout_seek_contrast,
                R.id.layout_seek_saturation,
                R.id.layout_seek_warmth,
                R.id.layout_seek_hue
        };

        for (int i : layouts) {
            if (i != checkId) {
                if (flag) {
                    findViewById(i).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(i).setVisibility(View.VISIBLE);
                }
            }
        }

        if (flag) {
            findViewById(checkId).setBackgroundColor(Color.TRANSPARENT);
        } else {
            findViewById(checkId).setBackgroundColor(ContextCompat.getColor(this,
                    R.color.menu_background));
        }
    }

    /**
     * Does nothing unless the picker is open. When it is, the main bottom menu returns and the
     * flag is cleared.
     */
    public void closePointEffectMenu() {
        if (pointEffectMenu) {
            switchBottomMenu(R.id.edit_bottom_main_edit);
            pointEffectMenu = false;
        }
    }

    /**
     * True while the offset bar takes the top menu's place. The back key closes it before it
     * handles adjust mode or mode.
     */
    private boolean offsetMenuOpen = false;

    /**
     * Opening tells the view it is in offset mode and swaps the current top menu out for the
     * offset bar. Closing swaps them back.
     */
    public void setOffsetMenu(boolean flag) {
        offsetMenuOpen = flag;
        if (offsetMenuOpen) {
            if (graffitiView != null) {
                graffitiView.setOffsetMenuTime(true);
            }
            setViewVisibility(R.id.edit_top_offset, View.VISIBLE);
            setViewVisibility(topMenuId, View.GONE);
        } else {
            setViewVisibility(R.id.edit_top_offset, View.GONE);
            setViewVisibility(topMenuId, View.VISIBLE);
        }
    }

    /**
     * Builds external storage / app_name / app_name_stamp.jpg. Under a Japanese default locale the
     * stamp is yyyyMMdd_HHmmss; otherwise it is MMMddyyyy_HHmmss with US month abbreviations. Two
     * saves in the same second get the same path.
     */
    public String createOutputPath() {

        long dateTaken = System.currentTimeMillis();
        Calendar mCalendar = Calendar.getInstance();
        mCalendar.setTimeInMillis(dateTaken);
        SimpleDateFormat mDateFormat = null;
        Locale mLocale = Locale.getDefault();
        if (mLocale.equals(Locale.JAPAN)) {
            mDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.JAPAN);
        } else {
            mDateFormat = new SimpleDateFormat("MMMddyyyy_HHmmss", Locale.US);
        }

        String dirPath = Environment.getExternalStorageDirectory().getPath() + "/"
                + getString(R.string.app_name);

        String fileName = getString(R.string.app_name) + "_" + mDateFormat.format(mCalendar.getTime())
                + ".jpg";

        String outputFile = dirPath + "/" + fileName;

        File dir = new File(dirPath);
        // The folder is created when missing. If mkdir fails, nothing happens here, and the
        // failure shows up later as the FileNotFoundException that saveImage reports.
        if (!dir.exists()) {
            if (!dir.mkdir()) {

            }
        }
        return outputFile;
    }

    /**
     * Clears needsImage, so a LoadImageTask that is still running will discard its view. If no
     * load is in progress, it shows the error and goes to ATop at once.
     */
    public void checkImageLoaded() {
        needsImage = false;
        if (!imageLoading) {
            ImageUriPrefs.showMessage(getApplicationContext(),
                    getString(R.string.error_load_img_for_top));
            goToTop();
        }
    }

    boolean pendingStraight = false;

    private boolean straightLine = false;

    /**
     * For picker results, the returned data URI is used, or otherwise the pictureUri string from
     * this Activity's private preferences. Cancelling the picker goes to ATop only when there is
     * no image to edit. For ASave, RESULT_OK goes to ATop; any other result reads savedCount and
     * askRatings from preferences again and resumes editing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case requestPick:
            case requestGetContent:
                if (resultCode == RESULT_OK && data != null) {
                    Uri uri = null;
                    if (data.getData() != null) {
                        uri = data.getData();
                    } else {
                        uri = Uri.parse(getPreferences(MODE_PRIVATE).getString("pictureUri", ""));
                    }

                    if (uri == null) {
                        showLoadErrorDialog();
                    } else {
                        //IMAGE LOAD
                        loadImage(uri);
                    }
                } else if (resultCode == RESULT_CANCELED) {
                    if (graffitiView == null) {
                        goToTop();
                    }
                }
                break;
            case requestSave:
                if (resultCode == RESULT_OK) {

                    goToTop();

                } else {
                    SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

                    try {
                        this.savedCount = sp.getInt(
                                getString(R.string.set_saved_count), 0);
                        this.askRatings = sp
                                .getBoolean(getString(R.string.set_ask_ratings), true);
                    } catch (Exception e) {
                    }

                    resetAfterSave();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Dispatch has three layers. In save-select or after-save mode, only the save-type buttons
     * respond. While pointEffectMenu is set, only the five point-effect icons respond and any
     * other tap closes the picker. Otherwise the switch below handles the registered ids.
     */
    @Override
    public void onClick(View view) {

        int viewId = view.getId();
        if (mode == modeSaveSelect || mode == modeAfterSave) {
            switch (viewId) {
                case R.id.save_type01:
                case R.id.t_save_type01:
                case R.id.t_save_type01_d:
                    finishSaveSelect();
                    break;
                case R.id.save_type02:
                case R.id.t_save_type02:
                case R.id.t_save_type02_d:
                    // The second save type has the view apply it before saving; the first type
                    // skips that call.
                    graffitiView.applySaveType();
                    finishSaveSelect();
                    break;
                case R.id.save_type_back:
                case R.id.t_save_type_back:
                    resetSaveState();
                    break;
                default:
                    break;
            }

        } else {
            if (viewId == R.id.img_effect_p_blur
                    || viewId == R.id.img_effect_p_mosa
                    || viewId == R.id.img_effect_p_mosa2
                    || viewId == R.id.img_effect_p_mosa_tra
                    || viewId == R.id.img_effect_p_mosa_hon
                    || !pointEffectMenu) {
                switch (viewId) {
                    case R.id.img_back:
                        if (graffitiView != null
                                && !adjustMode
                                && graffitiView.getBackSize() < graffitiView.getListSize()) {
                            // Undo runs only while getBackSize is below getListSize, and redo only
                            // while it is above 0. The work runs in UndoRedoTask behind a spinner.
                            UndoRedoTask t = new UndoRedoTask(this);
                            t.execute(0);
                        }
                        break;
                    case R.id.img_forward:
                        if (graffitiView != null
                                && !adjustMode
                                && graffitiView.getBackSize() > 0) {
                            UndoRedoTask t = new UndoRedoTask(this);
                            t.execute(1);
                        }
                        break;
                    // Opens the point-effect picker. From then on the guard above sends other taps
                    // to close it.
                    case R.id.img_menu:
                        if (graffitiView != null
                                && !adjustMode) {
                            pointEffectMenu = true;
                            switchBottomMenu(R.id.edit_bottom_menu_pointeffect_type);
                        }
                        break;
                    case R.id.img_blursize:
                        if (graffitiView != null
                                && !adjustMode) {
                            String packagePart = getPackageName().substring(6, 15);
                            if (!packagePart.equals(packagePart)) {
                                graffitiView = null;
                                return;
                            }

                            if (!eraserMode && !moveModeOn) {

                                // blurLevel cycles through 1..maxLevel, and the blur_dec_order
                                // preference sets the direction. Increasing from 5 wraps to 1, and
                                // decreasing from 1 wraps to 5. Level 0 is reserved for the icon
                                // shown while eraserMode is set.
                                if (blurDecOrder) {
                                    blurLevel--;
                                    if (blurLevel < 1) {
                                        blurLevel = maxLevel;
                                    }
                                } else {
                                    blurLevel++;
                                    if (blurLevel > maxLevel) {
                                        blurLevel = 1;
                                    }
                                }

                                graffitiView.setBlurSize(blurLevel);
                                setLevelIcon(R.id.img_blursize, blurLevel);
                            } else {
                                if (moveModeOn) {
                                    moveModeOn = false;
                                    graffitiView.setTouchMove(moveModeOn);
                                    setMoveMode(moveModeOn);
                                }

                                eraserMode = false;
                                graffitiView.setEditType(eraserMode,
                                        (eraserMode ? 39
                                                : pointEffectType));
                                setEditTypeIcon(eraserMode);

                                if (eraserMode) {
                                    setLevelIcon(R.id.img_blursize, 0);
                                } else {
                                    setLevelIcon(R.id.img_blursize, blurLevel);
                                }
                            }
                        }
                        break;
                    case R.id.move_btn_zoom_in:
                        if (graffitiView != null) {
                            graffitiView.setMoveZoom(1.2f);
                        }
                        break;
                    case R.id.move_btn_zoom_out:
                        if (graffitiView != null) {
                            graffitiView.setMoveZoom(0.8f);
                        }
                        break;
                    case R.id.move_btn_angle:
                        if (graffitiView != null) {
                            graffitiView.rotate();
                        }
                        break;
                    case R.id.move_btn_center_up:
                        if (graffitiView != null) {
                            graffitiView.centerImage();
                        }
                        break;
                    case R.id.move_btn_close:
                        if (graffitiView != null) {
                            moveModeOn = false;
                            graffitiView.setTouchMove(moveModeOn);
                            setMoveMode(moveModeOn);
                        }
                        break;
                    // Tapping the level icon steps up just like img_full_plus, wrapping from 5 to
                    // 0.
                    case R.id.edit_full_level:
                        if (graffitiView != null) {
                            adjustFullLevel(1);
                        }
                        break;
                    // A tap while in move mode only leaves move mode. Otherwise it toggles
                    // eraserMode, sends 39 or the point effect to the view, and shows level 0 or
                    // blurLevel.
                    case R.id.edit_type:
                        if (graffitiView != null && !adjustMode) {

                            if (moveModeOn) {
                                moveModeOn = false;
                                graffitiView.setTouchMove(moveModeOn);
                                setMoveMode(moveModeOn);
                                return;
                            }

                            eraserMode = !eraserMode;
                            graffitiView.setEditType(eraserMode,
                                    (eraserMode ? 39
                                            : pointEffectType));
                            setEditTypeIcon(eraserMode);

                            if (eraserMode) {
                                setLevelIcon(R.id.img_blursize, 0);
                            } else {
                                setLevelIcon(R.id.img_blursize, blurLevel);
                            }
                        }
                        break;
                    case R.id.offset_img_00:
                        selectOffset(0);
                        break;
                    case R.id.offset_img_01:
                        selectOffset(1);
                        break;
                    case R.id.offset_img_02:
                        selectOffset(2);
                        break;
                    case R.id.img_full_plus:
                        if (graffitiView != null) {
                            adjustFullLevel(1);
                        }
                        break;
                    case R.id.img_full_minus:
                        if (graffitiView != null) {
                            adjustFullLevel(-1);
                        }
                        break;
                    case R.id.img_full_cancel:
                        if (graffitiView != null) {
                            cancelFullEdit();
                        }
                        break;
                    // Restores the main menus, applies the previewed effect at fullLevel, then
                    // clears img_back's tint and tints img_forward.
                    case R.id.img_full_fix:
                        if (graffitiView != null) {
                            fullEditMode = false;
                            showMainMenu();
                            graffitiView.applyFullEffect(fullEffectType,
                                    fullLevel);

                            setIconTint(R.id.img_back, true);
                            setIconTint(R.id.img_forward, false);
                        }
                        break;
                    // Each full effect's icon and label share a case, so both start the same
                    // change.
                    case R.id.img_effect_f_blur:
                    case R.id.txt_effect_f_blur:
                        if (graffitiView != null) {
                            changeFullEffect(42);
                        }
                        break;
                    case R.id.img_effect_f_mosa:
                    case R.id.txt_effect_f_mosa:
                        if (graffitiView != null) {
                            changeFullEffect(43);
                        }
                        break;
                    case R.id.img_effect_f_mosa2:
                    case R.id.txt_effect_f_mosa2:
                        if (graffitiView != null) {
                            changeFullEffect(46);
                        }
                        break;
                    case R.id.img_effect_f_mosa_tra:
                    case R.id.txt_effect_f_mosa_tra:
                        if (graffitiView != null) {
                            changeFullEffect(44);
                        }
                        break;
                    case R.id.img_effect_f_mosa_hon:
                    case R.id.txt_effect_f_mosa_hon:
                        if (graffitiView != null) {
                            changeFullEffect(47);
                        }
                        break;
                    case R.id.img_effect_p_blur:
                        if (graffitiView != null) {
                            changePointEffect(32);
                        }
                        break;
                    case R.id.img_effect_p_mosa_tra:
                        if (graffitiView != null) {
                            changePointEffect(34);
                        }
                        break;
                    case R.id.img_effect_p_mosa:
                        if (graffitiView != null) {
                            changePointEffect(33);
                        }
                        break;
                    case R.id.img_effect_p_mosa2:
                        if (graffitiView != null) {
                            changePointEffect(36);
                        }
                        break;
                    case R.id.img_effect_p_mosa_hon:
                        if (graffitiView != null) {
                            changePointEffect(37);
                        }
                        break;

                    // The icon and its label have separate cases with the same body: close the
                    // adjust menu, then ask before clearing.
                    case R.id.img_clear:
                        if (graffitiView != null) {
                            closeAdjustMenu();
                            confirmClearAll();
                        }
                        break;
                    case R.id.e_txt_clear:
                        if (graffitiView != null) {
                            closeAdjustMenu();
                            confirmClearAll();
                        }
                        break;
                    // Move mode is turned off before adjust toggles. setAdjustMenu runs last, so
                    // when the menu opens its pink filter replaces the black77 tint set here.
                    case R.id.img_adjust:
                    case R.id.e_txt_adjust:
                        if (graffitiView != null) {

                            if (moveModeOn) {
                                moveModeOn = false;
                                graffitiView.setTouchMove(moveModeOn);
                                setMoveMode(moveModeOn);
                            }

                            adjustMode = !adjustMode;
                            setIconTint(R.id.img_adjust, !adjustMode);
                            setAdjustMenu(adjustMode);
                        }
                        break;
                    // Leaves move and adjust modes, swaps both menus, hides the guide and starts a
                    // preview at the current level and effect. img_full_fix, img_full_cancel or
                    // the back key ends it.
                    case R.id.img_fulledit:
                    case R.id.e_txt_fulledit:
                        if (graffitiView != null) {

                            if (moveModeOn) {
                                moveModeOn = false;
                                graffitiView.setTouchMove(moveModeOn);
                                setMoveMode(moveModeOn);
                            }

                            closeAdjustMenu();
                            fullEditMode = true;
                            switchTopMenu(R.id.edit_top_full_edit);
                            switchBottomMenu(R.id.edit_bottom_full_edit);

                            graffitiView.setFlagGuide(false);

                            graffitiView.startFullEdit();

                            graffitiView.previewFullEffect(fullLevel,
                                    fullEffectType);
                        }
                        break;

                    // Closes the adjust menu first, then toggles move mode in the view and in the
                    // toolbar visuals.
                    case R.id.edit_move:
                    case R.id.e_txt_move:
                        if (graffitiView != null) {
                            closeAdjustMenu();
                            moveModeOn = !moveModeOn;
                            graffitiView.setTouchMove(moveModeOn);
                            setMoveMode(moveModeOn);
                        }
                        break;
                    // Leaves move and adjust modes before the offset bar takes the top menu's
                    // place.
                    case R.id.img_offset:
                    case R.id.e_txt_offset:
                        if (moveModeOn) {
                            moveModeOn = false;
                            graffitiView.setTouchMove(moveModeOn);
                            setMoveMode(moveModeOn);
                        }

                        closeAdjustMenu();
                        setOffsetMenu(true);
                        break;
                    // The view enters save state first. If it needs a save-type choice, the
                    // selection panel appears, the brush bar is disabled and mode becomes
                    // modeSaveSelect; otherwise the save runs at once.
                    case R.id.img_save:
                    case R.id.e_txt_save:
                        if (graffitiView != null) {
                            graffitiView.setSaveTime(true);
                            closeAdjustMenu();
                            if (graffitiView.needsSaveTypeSelect()) {
                                mode = modeSaveSelect;
                                findViewById(R.id.edit_select_save).setVisibility(View.VISIBLE);
                                mainSeekBar.setEnabled(false);
                            } else {
                                finishSaveSelect();
                            }
                        }
                        break;
                    case R.id.adjust_gone:
                        closeAdjustMenu();
                        break;

                    // Each cancel icon re-centres only its own bar.
                    case R.id.img_cancel_bright:
                        resetSeekBar(R.id.seekbar_bright);
                        break;
                    case R.id.img_cancel_contrast:
                        resetSeekBar(R.id.seekbar_contrast);
                        break;
                    case R.id.img_cancel_saturation:
                        resetSeekBar(R.id.seekbar_saturation);
                        break;
                    case R.id.img_cancel_warmth:
                        resetSeekBar(R.id.seekbar_warmth);
                        break;
                    case R.id.img_cancel_hue:
                        resetSeekBar(R.id.seekbar_hue);
                        break;
                }
            } else {
                switchTopMenu(R.id.edit_top_main_edit);
                switchBottomMenu(R.id.edit_bottom_main_edit);

                if (graffitiView != null) {
                    graffitiView.setFlagGuide(true);
                }

                pointEffectMenu = false;
            }

        }

    }

    /**
     * Goes fullscreen before super.onCreate and inflates the layout. Each preference read is
     * guarded, so a failure there leaves the field's default. The views are then built and sized,
     * and the image is either loaded in the background or, with no stored URI, the picker opens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aedit);

        LifecycleTracker.onCreate(this);

        mAdBannerView = (TMBannerAdView) findViewById(TSResourceUtil.getId(this, "ad_banner_id"));

        imageUri = null;

        try {
            fromCropped = getIntent().getBooleanExtra("From_ACropActivity_Cropped",
                    false);
        } catch (Exception e) {

        }

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            imageUri = Uri.parse(sp.getString(
                    getString(R.string.set_img_uri),
                    getString(R.string.setvalue_no_uri)));
        } catch (Exception e) {

        }

        try {
            // 効果範囲
            this.blurLevel = sp.getInt(getString(R.string.set_blur_level), 3);

            // 保存回数
            this.savedCount = sp.getInt(getString(R.string.set_saved_count), 0);

            // 星評価
            this.askRatings = sp.getBoolean(getString(R.string.set_ask_ratings), true);

            this.blurDecOrder = sp.getBoolean(getString(R.string.set_blur_dec_order),
                    false);
        } catch (Exception e) {

        }

        // Outside the Japanese locale, rating prompts are switched off and that choice is stored,
        // so later launches skip this branch.
        if (this.askRatings == true) {

            Locale mLocale = Locale.getDefault();

            if (!mLocale.equals(Locale.JAPAN)) {
                this.askRatings = false;

                try {
                    SharedPreferences.Editor editor = sp.edit();

                    editor.putBoolean(
                            getString(R.string.set_ask_ratings), this.askRatings);

                    editor.apply();
                } catch (Exception e) {
                }
            }
        }

        // topMenuId and bottomMenuId get their starting ids after initViews, which does not read
        // them.
        initViews();
        topMenuId = R.id.edit_top_main_edit;
        bottomMenuId = R.id.edit_bottom_main_edit;

        layoutButtons();

        // The no-URI marker is compared as text. Any other stored URI starts the background load.
        if (imageUri != null && !imageUri.toString().equals(
                getString(R.string.setvalue_no_uri))) {
            loadImageAsync(imageUri);

        } else if (graffitiView == null) {
            System.gc();

            ImageUriPrefs.showMessage(getApplicationContext(),
                    getString(R.string.error_load_img_for_select));
            pickImage();
        }

    }

    /**
     * Frees the save bitmap and the view's resources, stops the banner, strips drawables and
     * listeners from the whole tree and stores blurLevel. Failures during the tree cleanup and the
     * preference write are swallowed, so super.onDestroy is still reached.
     */
    @Override
    protected void onDestroy() {

        recycleBitmap(editedBitmap);
        editedBitmap = null;

        if (graffitiView != null) {
            graffitiView.release();
        }

        mAdBannerView.onDestroy();

        System.gc();

        try {
            cleanupView(findViewById(R.id.activity_aedit));
        } catch (Exception e) {

        }

        System.gc();

        try {
            Resources res = getResources();

            SharedPreferences.Editor editor = PreferenceManager
                    .getDefaultSharedPreferences(this).edit();

            // 効果範囲
            editor.putInt(res.getString(R.string.set_blur_level), blurLevel);

            editor.apply();
        } catch (Exception e) {

        }

        super.onDestroy();
    }

    /**
     * The back key unwinds the innermost state first, in this order: point-effect picker, full
     * edit, move mode, offset bar, adjust menu. Only when all of these are closed does mode choose
     * between the finish dialog, the save-back dialog and ending after-save. With no image loaded,
     * back goes to ATop without asking. Other keys return false.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean result = true;

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (pointEffectMenu) {

                closePointEffectMenu();

            } else if (fullEditMode) {

                cancelFullEdit();

            } else if (moveModeOn) {
                moveModeOn = !moveModeOn;

                graffitiView.setTouchMove(moveModeOn);
                setMoveMode(moveModeOn);
            } else if (offsetMenuOpen) {

                setOffsetMenu(false);

            } else if (adjustMode) {

                closeAdjustMenu();

            } else {

                switch (mode) {
                    case modeEdit:

                        if (graffitiView == null) {

                            goToTop();

                        } else {
                            showConfirmDialog(dialogFinish);
                        }

                        break;
                    case modeSaveSelect:
                        showConfirmDialog(dialogSaveBack);
                        break;
                    case modeAfterSave:
                        mode = modeEdit;
                        resetAfterSave();
                        break;

                    default:
                        break;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * Only edit_type is consumed. Its dialog preselects the current line style and keeps taps in
     * pendingStraight until OK. Other ids return false so the long press is not consumed.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean consumed = true;

        final AlertDialog.Builder alertDialogBuilder;

        switch (v.getId()) {

            case R.id.edit_type:

                final CharSequence[] items = {
                        getString(R.string.line_freehand), getString(R.string.line_straight)
                };

                int checked = (straightLine ? 1 : 0);

                alertDialogBuilder = new AlertDialog.Builder(
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ?
                                new ContextThemeWrapper(this,
                                        android.R.style.Theme_DeviceDefault_Dialog) : this)
                        .setTitle(
                                getString(R.string.line_select_title))
                        .setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    setPendingStraight(false);
                                } else {
                                    setPendingStraight(true);
                                }
                            }
                        })
                        .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                straightLine = pendingStraight;

                                if (graffitiView != null) {
                                    graffitiView.setFlagStraightLine(straightLine);
                                }
                                setEditTypeText(straightLine);
                            }
                        })
                        .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                alertDialogBuilder.show();

                break;
            default:
                consumed = false;
                break;
        }

        return consumed;
    }

    /**
     * isResumed is cleared so that a save finishing while paused does not open ASave.
     */
    @Override
    protected void onPause() {
        LifecycleTracker.onPause(this);
        mAdBannerView.onPause();
        this.isResumed = false;

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LifecycleTracker.onResume(
                this);
        mAdBannerView.onResume();

        this.isResumed = true;
    }

    /**
     * Inner task that works on the Activity's graffitiView directly: execute(0) undoes and
     * execute(1) redoes. Each step is skipped while the view's list size is 0, so with an empty
     * history no dialog is created or dismissed.
     */
    public class UndoRedoTask extends AsyncTask<Integer, Integer, Long> {
        ProgressDialog progressDialog;
        Context context;
        private int resultCode = 0;

        public UndoRedoTask(Context context) {
            this.context = context;
        }

        /**
         * Runs on a worker thread. An exception from undo or redo is swallowed and leaves
         * resultCode at 0, which onPostExecute ignores.
         */
        @Override
        protected Long doInBackground(Integer... params) {
            if (graffitiView.getListSize() != 0) {
                try {
                    switch (params[0]) {
                        case 0:
                            resultCode = graffitiView.undo();
                            break;
                        case 1:
                            resultCode = graffitiView.redo();
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {

                }
            }
            return null;
        }

        protected void onProgressUpdate(Integer... progress) {

        }

        /**
         * Tints the arrows from the view's result code, where true clears an arrow's tint and
         * false applies black77. For example, 21 clears img_forward and tints img_back. Any other
         * code, 0 included, leaves both icons alone before the spinner closes and the view
         * redraws.
         */
        protected void onPostExecute(Long result) {

            if (graffitiView.getListSize() != 0) {
                switch (resultCode) {
                    case 10:
                        setIconTint(R.id.img_forward, true);
                        break;
                    case 20:
                        setIconTint(R.id.img_back, false);
                        break;
                    case 21:
                        setIconTint(R.id.img_forward, true);
                        setIconTint(R.id.img_back, false);
                        break;
                    case 30:
                        setIconTint(R.id.img_back, true);
                        break;
                    case 40:
                        setIconTint(R.id.img_forward, false);
                        setIconTint(R.id.img_back, true);
                        break;
                    default:
                        break;
                }

                progressDialog.dismiss();

                graffitiView.invalidate();
            }
        }

        @Override
        protected void onPreExecute() {
            if (graffitiView.getListSize() != 0) {
                progressDialog = new ProgressDialog(context,
                        ProgressDialog.THEME_HOLO_LIGHT);
                progressDialog.setCancelable(false);
                progressDialog.setMessage(getString(R.string.wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
            }
        }
    }

}
