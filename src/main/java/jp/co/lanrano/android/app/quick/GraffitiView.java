package jp.co.lanrano.android.app.quick;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.blur.camera.photo.beauty.R;

import java.util.ArrayList;

/**
 * The editing view. It shows the loaded image fitted in its area and edits it at the loaded
 * resolution; the screen shows the edits through the view's zoom, pan and rotation. Point effects
 * are painted along strokes, whole-image effects are previewed and applied, and the colour
 * adjustments are a filter that the screen and the saved image share.
 */
public class GraffitiView extends View {

    /**
     * Longest side of the image as loaded for editing.
     */
    private static final float maxSide = 2048;

    private AEdit edit;
    private float viewW;
    private float viewH;

    // The image as loaded (the eraser and clearAll bring it back) and the image as edited.
    private Bitmap loadedBitmap;
    private Bitmap editBitmap;
    private Canvas editCanvas;
    /**
     * The whole-image effect shown while full edit previews it; null when none.
     */
    private Bitmap previewBitmap;

    /**
     * The image after each step. The last backSize of them are undone.
     */
    private final ArrayList<Bitmap> history = new ArrayList<Bitmap>();
    private int backSize;

    private int pointType = 32;
    private boolean eraser;
    private int blurLevel = 3;
    private float pathSize = 50;
    private boolean straightLine;
    private int offsetType;
    private float offset;
    private boolean offsetMenuTime;
    private boolean flagGuide = true;
    private boolean adjustMenu;
    private boolean saveTime;
    private boolean touchMove;

    /**
     * Whether the gesture under way paints; decided when the finger goes down.
     */
    private boolean gesturePaints;
    /**
     * The stroke under way, in image coordinates, and its start for straight lines.
     */
    private Path path;
    private float startX;
    private float startY;
    /**
     * The paint point on screen while a finger is down; the guide is drawn there.
     */
    private float guideX;
    private float guideY;

    private float zoom = 1;
    private float panX;
    private float panY;
    private int angle;
    private boolean saveRotated;
    /**
     * Image to screen: fitted in the view, then zoomed, panned and rotated. scale is its size
     * factor.
     */
    private final Matrix matrix = new Matrix();
    private final Matrix inverse = new Matrix();
    private float scale = 1;
    private boolean moveReset;
    private float lastX;
    private float lastY;
    private float lastDistance;

    private int bright;
    private int contrast = 50;
    private int saturation = 50;
    private int warmth = 50;
    private int hue;
    private boolean seeOriginal;
    private ColorMatrixColorFilter colorFilter;

    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint copyPaint = new Paint();
    private final Paint guidePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The context is the AEdit. When its fromCropped is set, the image is cut to the rectangle
     * CropView saved. A failed load calls checkImageLoaded and leaves the view empty.
     */
    public GraffitiView(Context context, Uri imageUri) {
        super(context);
        edit = (AEdit) context;

        Resources res = context.getResources();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        viewW = sp.getInt(res.getString(R.string.set_view_width), 300);
        viewH = sp.getInt(res.getString(R.string.set_disp_height), 300)
                - res.getDimension(R.dimen.edit_top_menu_height)
                - res.getDimension(R.dimen.edit_bottom_menu_height)
                - res.getDimension(R.dimen.ad_banner_height);

        copyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        guidePaint.setStyle(Paint.Style.STROKE);
        guidePaint.setStrokeWidth(2);
        guidePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeCap(Paint.Cap.ROUND);
        strokePaint.setStrokeJoin(Paint.Join.ROUND);
        strokePaint.setColor(0x80FFFFFF);
        updateColorFilter();

        Bitmap bitmap = BitmapLoader.load(context, imageUri, maxSide);
        if (bitmap != null && edit.fromCropped) {
            bitmap = cropBitmap(bitmap, sp, res);
        }
        if (bitmap == null) {
            edit.checkImageLoaded();
            return;
        }
        setImage(bitmap);
    }

    /**
     * Maps the rectangle CropView saved, in the original's stored pixels, to the loaded upright
     * bitmap and cuts it out.
     */
    private Bitmap cropBitmap(Bitmap bitmap, SharedPreferences sp, Resources res) {
        float l = sp.getInt(res.getString(R.string.set_cropped_left), 0);
        float t = sp.getInt(res.getString(R.string.set_cropped_top), 0);
        float r = sp.getInt(res.getString(R.string.set_cropped_right), 0);
        float b = sp.getInt(res.getString(R.string.set_cropped_bottom), 0);
        // The upright size of the original, and the rectangle turned upright with it.
        float w = sp.getInt(res.getString(R.string.set_original_width), bitmap.getWidth());
        float h = sp.getInt(res.getString(R.string.set_original_height), bitmap.getHeight());
        RectF rect;
        switch (sp.getInt(res.getString(R.string.set_original_orientation), 0)) {
            case 90:
                rect = new RectF(w - b, l, w - t, r);
                break;
            case 180:
                rect = new RectF(w - r, h - b, w - l, h - t);
                break;
            case 270:
                rect = new RectF(t, h - r, b, h - l);
                break;
            default:
                rect = new RectF(l, t, r, b);
                break;
        }
        float rate = bitmap.getWidth() / w;
        int left = Math.max(0, Math.round(rect.left * rate));
        int top = Math.max(0, Math.round(rect.top * rate));
        int right = Math.min(bitmap.getWidth(), Math.round(rect.right * rate));
        int bottom = Math.min(bitmap.getHeight(), Math.round(rect.bottom * rate));
        if (right <= left || bottom <= top) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, left, top, right - left, bottom - top);
    }

    private void setImage(Bitmap bitmap) {
        loadedBitmap = bitmap;
        editBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        editCanvas = new Canvas(editBitmap);
        updateMatrix();
    }

    public float getViewW() {
        return viewW;
    }

    public float getViewH() {
        return viewH;
    }

    /**
     * The picker's new image, never cropped. History, adjustments and view transform start
     * afresh. Throws when the image cannot be loaded.
     */
    public void changeImage(Uri imageUri) {
        Bitmap bitmap = BitmapLoader.load(getContext(), imageUri, maxSide);
        if (bitmap == null) {
            throw new IllegalArgumentException("Cannot load " + imageUri);
        }
        release();
        bright = 0;
        contrast = 50;
        saturation = 50;
        warmth = 50;
        hue = 0;
        updateColorFilter();
        zoom = 1;
        panX = 0;
        panY = 0;
        angle = 0;
        setImage(bitmap);
    }

    public void release() {
        resetFullEffect();
        dropHistory();
        if (editBitmap != null) {
            editBitmap.recycle();
            loadedBitmap.recycle();
        }
        editBitmap = null;
        loadedBitmap = null;
        editCanvas = null;
    }

    private void updateMatrix() {
        if (editBitmap != null) {
            float w = editBitmap.getWidth();
            float h = editBitmap.getHeight();
            boolean quarter = angle % 180 != 0;
            scale = Math.min(viewW / (quarter ? h : w), viewH / (quarter ? w : h)) * zoom;
            matrix.reset();
            matrix.postTranslate(-w / 2, -h / 2);
            matrix.postRotate(angle);
            matrix.postScale(scale, scale);
            matrix.postTranslate(viewW / 2 + panX, viewH / 2 + panY);
            matrix.invert(inverse);
        }
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension((int) viewW, (int) viewH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (editBitmap == null) {
            return;
        }
        imagePaint.setColorFilter(seeOriginal ? null : colorFilter);
        canvas.drawBitmap(previewBitmap != null ? previewBitmap : editBitmap, matrix, imagePaint);

        if (path != null) {
            canvas.save();
            canvas.concat(matrix);
            strokePaint.setStrokeWidth(pathSize / scale);
            canvas.drawPath(path, strokePaint);
            canvas.restore();
        }
        if (offsetMenuTime) {
            // The finger at the view's centre and the paint point that far from it.
            canvas.drawCircle(viewW / 2, viewH / 2, pathSize / 4, strokePaint);
            canvas.drawCircle(viewW / 2 + offsetX(), viewH / 2 + offsetY(), pathSize / 2, guidePaint);
        } else if (path != null && flagGuide && !saveTime) {
            canvas.drawCircle(guideX, guideY, pathSize / 2, guidePaint);
        }
    }

    private float offsetX() {
        return offsetType == 0 ? 0 : (offsetType == 1 ? -offset : offset) * 0.7071f;
    }

    private float offsetY() {
        return offsetType == 0 ? -offset : -offset * 0.7071f;
    }

    /**
     * A touch while the point-effect menu is open only closes it, and one while the offset is
     * previewed closes the offset menu. Move mode pans and zooms; otherwise a stroke paints,
     * unless full edit, the adjust panel or the save is under way.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (editBitmap == null) {
            return true;
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            gesturePaints = false;
            if (edit.pointEffectMenu) {
                edit.closePointEffectMenu();
                return true;
            }
            if (offsetMenuTime) {
                offsetMenuTime = false;
                edit.setOffsetMenu(false);
                invalidate();
                return true;
            }
            gesturePaints = !touchMove && !edit.fullEditMode && !adjustMenu && !saveTime;
        }
        if (touchMove) {
            move(event);
        } else if (gesturePaints) {
            paint(event);
        }
        return true;
    }

    /**
     * One finger pans; two also zoom by the change of their distance.
     */
    private void move(MotionEvent event) {
        int action = event.getActionMasked();
        int count = event.getPointerCount();
        float x = 0;
        float y = 0;
        for (int i = 0; i < count; i++) {
            x += event.getX(i) / count;
            y += event.getY(i) / count;
        }
        float distance = count < 2 ? 0 : (float) Math.hypot(event.getX(0) - event.getX(1),
                event.getY(0) - event.getY(1));
        if (action == MotionEvent.ACTION_MOVE && !moveReset) {
            panX += x - lastX;
            panY += y - lastY;
            if (distance > 0 && lastDistance > 0) {
                zoom *= distance / lastDistance;
            }
            updateMatrix();
        }
        // A lifting finger still counts in its event, so the next move only takes the centre.
        moveReset = action == MotionEvent.ACTION_POINTER_UP;
        lastX = x;
        lastY = y;
        lastDistance = distance;
    }

    private void paint(MotionEvent event) {
        guideX = event.getX() + offsetX();
        guideY = event.getY() + offsetY();
        float[] point = new float[] { guideX, guideY };
        inverse.mapPoints(point);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                path = new Path();
                path.moveTo(point[0], point[1]);
                startX = point[0];
                startY = point[1];
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                if (path == null) {
                    break;
                }
                if (straightLine) {
                    path.reset();
                    path.moveTo(startX, startY);
                }
                path.lineTo(point[0], point[1]);
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    applyStroke(path);
                    path = null;
                }
                break;
            default:
                path = null;
                break;
        }
        invalidate();
    }

    /**
     * Paints the stroke with the point effect computed from the image as it stands, or with the
     * loaded image for the eraser, and makes it one step.
     */
    private void applyStroke(Path stroke) {
        float width = pathSize / scale;
        RectF bounds = new RectF();
        stroke.computeBounds(bounds, true);
        int margin = (int) Math.ceil(width) + effectSize(blurLevel) * 2;
        Rect area = new Rect((int) bounds.left - margin, (int) bounds.top - margin,
                (int) bounds.right + margin, (int) bounds.bottom + margin);
        if (!area.intersect(0, 0, editBitmap.getWidth(), editBitmap.getHeight())) {
            return;
        }

        Bitmap source = eraser ? loadedBitmap : effect(editBitmap, area, pointType, blurLevel);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (!eraser) {
            Matrix local = new Matrix();
            local.setTranslate(area.left, area.top);
            shader.setLocalMatrix(local);
        }
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeWidth(width);
        paint.setShader(shader);
        editCanvas.drawPath(stroke, paint);
        if (!eraser) {
            source.recycle();
        }
        addStep();
    }

    /**
     * Strength of the effects at a level: the blur radius and the mosaic cell size, in image
     * pixels.
     */
    private int effectSize(int level) {
        return level * Math.max(2, Math.min(editBitmap.getWidth(), editBitmap.getHeight()) / 100);
    }

    /**
     * The effect of the area of src, as a bitmap of the area's size. The last digit of the type
     * picks it, so point and whole-image types share it: 2 blur, 3 mosaic, 6 brick mosaic, 4
     * triangle mosaic, 7 honeycomb mosaic.
     */
    private Bitmap effect(Bitmap src, Rect area, int type, int level) {
        int w = area.width();
        int h = area.height();
        int[] pixels = new int[w * h];
        src.getPixels(pixels, 0, w, area.left, area.top, w, h);
        int size = effectSize(level);
        if (type % 10 == 2) {
            int[] temp = new int[pixels.length];
            for (int i = 0; i < 2; i++) {
                blurRows(pixels, temp, w, h, size);
                blurRows(temp, pixels, h, w, size);
            }
        } else {
            mosaic(pixels, w, h, area.left, area.top, size, type % 10);
        }
        return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
    }

    /**
     * Box-blurs each row of in (w by h) and writes it transposed into out (h by w), so a second
     * call blurs the columns and turns the image back.
     */
    private static void blurRows(int[] in, int[] out, int w, int h, int radius) {
        int div = radius * 2 + 1;
        for (int y = 0; y < h; y++) {
            int row = y * w;
            int[] sum = new int[4];
            for (int i = -radius; i <= radius; i++) {
                addColor(sum, in[row + Math.min(Math.max(i, 0), w - 1)], 1);
            }
            for (int x = 0; x < w; x++) {
                out[x * h + y] = (sum[0] / div) << 24 | (sum[1] / div) << 16 | (sum[2] / div) << 8
                        | sum[3] / div;
                addColor(sum, in[row + Math.min(x + radius + 1, w - 1)], 1);
                addColor(sum, in[row + Math.max(x - radius, 0)], -1);
            }
        }
    }

    private static void addColor(int[] sum, int color, int sign) {
        sum[0] += sign * (color >>> 24);
        sum[1] += sign * (color >> 16 & 0xff);
        sum[2] += sign * (color >> 8 & 0xff);
        sum[3] += sign * (color & 0xff);
    }

    /**
     * Fills each cell with its average colour. Cells lie on a grid of the whole image, so the
     * area's left and top place it.
     */
    private static void mosaic(int[] pixels, int w, int h, int left, int top, int size, int shape) {
        int columns = (left + w) / size + 3;
        int[] cells = new int[pixels.length];
        int first = Integer.MAX_VALUE;
        int last = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int cell = cellOf(x + left, y + top, size, shape, columns);
                cells[y * w + x] = cell;
                first = Math.min(first, cell);
                last = Math.max(last, cell);
            }
        }
        int[][] sums = new int[last - first + 1][5];
        for (int i = 0; i < pixels.length; i++) {
            int[] sum = sums[cells[i] - first];
            addColor(sum, pixels[i], 1);
            sum[4]++;
        }
        for (int i = 0; i < pixels.length; i++) {
            int[] sum = sums[cells[i] - first];
            int n = sum[4];
            pixels[i] = (sum[0] / n) << 24 | (sum[1] / n) << 16 | (sum[2] / n) << 8 | sum[3] / n;
        }
    }

    /**
     * The cell of an image pixel: squares (3), bricks of two squares with every other row shifted
     * (6), squares cut into two triangles along alternating diagonals (4), or hexagons of radius
     * size, the nearest centre of two offset lattices (7).
     */
    private static int cellOf(int x, int y, int size, int shape, int columns) {
        int gx = x / size;
        int gy = y / size;
        int sub = 0;
        switch (shape) {
            case 6:
                gx = (x + (gy % 2) * size) / (size * 2);
                break;
            case 4: {
                int fx = x % size;
                int fy = y % size;
                sub = ((gx + gy) % 2 == 0 ? fx > fy : fx + fy >= size) ? 1 : 0;
                break;
            }
            case 7: {
                float dx = size * 1.7320508f;
                float dy = size * 1.5f;
                int ia = Math.round(x / dx);
                int ja = Math.round(y / (dy * 2));
                int ib = Math.round((x - dx / 2) / dx);
                int jb = Math.round((y - dy) / (dy * 2));
                double da = Math.hypot(x - ia * dx, y - ja * dy * 2);
                double db = Math.hypot(x - ib * dx - dx / 2, y - jb * dy * 2 - dy);
                gx = da <= db ? ia : ib;
                gy = da <= db ? ja * 2 : jb * 2 + 1;
                break;
            }
            default:
                break;
        }
        return (gy * columns + gx) * 2 + sub;
    }

    /**
     * A new step drops the undone ones.
     */
    private void addStep() {
        while (backSize > 0) {
            history.remove(history.size() - 1).recycle();
            backSize--;
        }
        history.add(editBitmap.copy(Bitmap.Config.ARGB_8888, false));
        edit.setUndoRedoEnabled(false);
        invalidate();
    }

    /**
     * Draws the step that is now current, or the loaded image when all are undone.
     */
    private void showStep() {
        int index = history.size() - backSize - 1;
        editCanvas.drawBitmap(index < 0 ? loadedBitmap : history.get(index), 0, 0, copyPaint);
        postInvalidate();
    }

    public int getListSize() {
        return history.size();
    }

    public int getBackSize() {
        return backSize;
    }

    /**
     * Returns 21 when no step is left to undo, else 10.
     */
    public int undo() {
        backSize++;
        showStep();
        return backSize == history.size() ? 21 : 10;
    }

    /**
     * Returns 40 when nothing is left to redo, else 30.
     */
    public int redo() {
        backSize--;
        showStep();
        return backSize == 0 ? 40 : 30;
    }

    public void clearAll() {
        dropHistory();
        showStep();
    }

    private void dropHistory() {
        for (Bitmap step : history) {
            step.recycle();
        }
        history.clear();
        backSize = 0;
    }

    public void setPathSize(int size) {
        pathSize = size;
    }

    public void setPointEffectType(int type) {
        pointType = type;
    }

    public void setBlurSize(int level) {
        blurLevel = level;
    }

    /**
     * With flag true strokes restore the loaded image (type 39); false goes back to the given
     * point effect.
     */
    public void setEditType(boolean flag, int type) {
        eraser = flag;
        if (!flag) {
            pointType = type;
        }
    }

    public void setFlagStraightLine(boolean flag) {
        straightLine = flag;
    }

    /**
     * 0 straight up, 1 up-left, 2 up-right.
     */
    public void setOffsetType(int type) {
        offsetType = type;
        invalidate();
    }

    public void setOffset(int px) {
        offset = px;
        invalidate();
    }

    public void setOffsetMenuTime(boolean flag) {
        offsetMenuTime = flag;
        invalidate();
    }

    public void setFlagGuide(boolean flag) {
        flagGuide = flag;
        invalidate();
    }

    public void setAdjustMenu(boolean flag) {
        adjustMenu = flag;
    }

    public void setTouchMove(boolean flag) {
        touchMove = flag;
    }

    public void setMoveZoom(float rate) {
        zoom *= rate;
        updateMatrix();
    }

    /**
     * Turns the shown image a quarter turn clockwise.
     */
    public void rotate() {
        angle = (angle + 90) % 360;
        updateMatrix();
    }

    public void centerImage() {
        panX = 0;
        panY = 0;
        updateMatrix();
    }

    public void startFullEdit() {
        resetFullEffect();
    }

    /**
     * Shows the whole image with effect type (42 blur, 43 mosaic, 46 brick mosaic, 44 triangle,
     * 47 honeycomb) at level 0..5; 0 shows none.
     */
    public void previewFullEffect(int level, int type) {
        resetFullEffect();
        if (level > 0) {
            previewBitmap = effect(editBitmap, new Rect(0, 0, editBitmap.getWidth(),
                    editBitmap.getHeight()), type, level);
        }
        invalidate();
    }

    public void resetFullEffect() {
        if (previewBitmap != null) {
            previewBitmap.recycle();
        }
        previewBitmap = null;
        invalidate();
    }

    public void cancelFullEdit() {
        resetFullEffect();
    }

    /**
     * Applies the effect to the image as one step.
     */
    public void applyFullEffect(int type, int level) {
        previewFullEffect(level, type);
        if (previewBitmap != null) {
            editCanvas.drawBitmap(previewBitmap, 0, 0, copyPaint);
        }
        resetFullEffect();
        addStep();
    }

    public void setBrightPaint(int value) {
        bright = value;
        updateColorFilter();
    }

    public void setContrast(int value) {
        contrast = value;
        updateColorFilter();
    }

    public void setSaturation(int value) {
        saturation = value;
        updateColorFilter();
    }

    public void setWarmth(int value) {
        warmth = value;
        updateColorFilter();
    }

    public void setHue(int value) {
        hue = value;
        updateColorFilter();
    }

    /**
     * Saturation, then contrast and brightness, then warmth, then a hue turn that keeps the
     * luminance. Each is neutral at its bar's midpoint.
     */
    private void updateColorFilter() {
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(saturation / 50f);
        float c = contrast / 50f;
        float t = bright * 2 + 128 * (1 - c);
        colorMatrix.postConcat(new ColorMatrix(new float[] {
                c, 0, 0, 0, t, 0, c, 0, 0, t, 0, 0, c, 0, t, 0, 0, 0, 1, 0 }));
        float warm = (warmth - 50) * 0.8f;
        colorMatrix.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, warm, 0, 1, 0, 0, 0, 0, 0, 1, 0, -warm, 0, 0, 0, 1, 0 }));
        float cos = (float) Math.cos(Math.toRadians(hue));
        float sin = (float) Math.sin(Math.toRadians(hue));
        float lr = 0.213f;
        float lg = 0.715f;
        float lb = 0.072f;
        colorMatrix.postConcat(new ColorMatrix(new float[] {
                lr + cos * (1 - lr) - sin * lr, lg - cos * lg - sin * lg, lb - cos * lb + sin * (1 - lb), 0, 0,
                lr - cos * lr + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb - cos * lb - sin * 0.283f, 0, 0,
                lr - cos * lr - sin * (1 - lr), lg - cos * lg + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                0, 0, 0, 1, 0 }));
        colorFilter = new ColorMatrixColorFilter(colorMatrix);
        invalidate();
    }

    /**
     * While held, the image shows without the colour adjustments.
     */
    public void setSeeOriginal(boolean flag) {
        seeOriginal = flag;
        invalidate();
    }

    /**
     * No painting and no guide while the save is under way. Ending it drops the save type.
     */
    public void setSaveTime(boolean flag) {
        saveTime = flag;
        if (!flag) {
            saveRotated = false;
        }
        invalidate();
    }

    public boolean needsSaveTypeSelect() {
        return angle != 0;
    }

    /**
     * The saved image is rotated as shown.
     */
    public void applySaveType() {
        saveRotated = true;
    }

    /**
     * A new bitmap of the edited image at the loaded resolution with the colour adjustments; the
     * caller recycles it.
     */
    public Bitmap getSaveImg() {
        int turn = saveRotated ? angle : 0;
        float w = editBitmap.getWidth();
        float h = editBitmap.getHeight();
        boolean quarter = turn % 180 != 0;
        Bitmap out = Bitmap.createBitmap((int) (quarter ? h : w), (int) (quarter ? w : h),
                Bitmap.Config.ARGB_8888);
        Matrix m = new Matrix();
        m.postTranslate(-w / 2, -h / 2);
        m.postRotate(turn);
        m.postTranslate(out.getWidth() / 2f, out.getHeight() / 2f);
        Paint paint = new Paint();
        paint.setColorFilter(colorFilter);
        new Canvas(out).drawBitmap(editBitmap, m, paint);
        return out;
    }
}
