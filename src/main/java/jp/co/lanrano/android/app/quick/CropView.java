/*
 * Shows an image scaled to fit a viewport derived from stored display sizes, darkens everything
 * outside a crop rectangle, and lets one finger drag an edge, a corner or the whole rectangle
 * while two fingers pinch it. The constructor reads the viewport size, builds the paints, loads
 * and resamples the bitmap, lays it out inside a padding band, and reads the original image size
 * and orientation. Touch handling changes the shared crop edges and the cached crop width and
 * height, drawCropOverlay repaints the dim mask, and onDraw draws image, mask, grid and handles.
 * getCropRect converts the rectangle to original-image pixels, and saveCropRect writes them to
 * default shared preferences. Everything after construction assumes the bitmap loaded, because a
 * load failure skips layout and leaves the overlay canvas unset.
 */
package jp.co.lanrano.android.app.quick;

import android.app.ActivityManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.blur.camera.photo.beauty.R;

/**
 * The view handles its own touches by registering itself as the listener, so onTouch receives
 * every event and always consumes it.
 */
public class CropView extends View implements View.OnTouchListener {

        // Bitmap
        private Bitmap sourceBitmap;
        /**
         * Sized to the whole view (canvasWidth by canvasHeight). The image area is painted opaque
         * black and the crop rectangle is erased out of it. onDraw draws it at half alpha, so only
         * the area outside the crop rectangle looks dimmed.
         */
        private Bitmap overlayBitmap;
        /**
         * Draws into overlayBitmap. It is created in layoutImage, so drawCropOverlay fails if it
         * runs before a successful layout.
         */
        private Canvas overlayCanvas;

        /**
         * Maps bitmap pixels to view pixels. updateMatrix rebuilds it from scale and
         * offsetX/offsetY.
         */
        private Matrix imageMatrix;
        private Paint bitmapPaint;
        /**
         * Left as the identity set in initPaints; no method here changes it, so the overlay is
         * drawn at the view origin and lines up with the crop coordinates.
         */
        private Matrix overlayMatrix;
        private Paint clearPaint;
        private Paint dimPaint;
        private Paint blackPaint;
        private Paint strokePaint;
        private Paint handlePaint;

        /*
         * Crop rectangle in the view.
         */
        private float cropLeft;
        private float cropTop;
        private float cropRight;
        private float cropBottom;
        /**
         * The crop edges are in view pixels, and the image occupies padding to padding +
         * scaledWidth horizontally and padding to padding + scaledHeight vertically. cropWidth and
         * cropHeight are cached copies of right - left and bottom - top. Every path that moves an
         * edge has to recompute them, because clampCropRect, moveCropRect, the aspect-locked drag
         * and onDraw's grid read the cached values.
         */
        private float cropWidth;
        private float cropHeight;

        /**
         * Width divided by height. It starts as the original image's ratio and is replaced by
         * setCropAspect; 0 in free mode, which is harmless because the locked-ratio arithmetic
         * that divides by it only runs when the mode is not aspectFree.
         */
        private float aspectRatio;
        /**
         * View pixels per loaded-bitmap pixel, chosen by layoutImage so the whole bitmap fits the
         * viewport.
         */
        private float scale = 1.0f;
        private float rotation = 0.0f;
        /**
         * Translation applied after scaling. In the normal layout path it equals padding, which
         * places the image's top-left corner at (padding, padding).
         */
        private float offsetX = 0.0f;
        private float offsetY = 0.0f;

        /*
         * Difference between touched point and crop border.
         */
        private float touchOffsetX = 0.0f;
        /**
         * Set on ACTION_DOWN to cropLeft - x and cropTop - y, so a finger 10 px inside the
         * top-left corner stores -10 and -10, and moveCropRect keeps that grab offset while
         * dragging.
         */
        private float touchOffsetY = 0.0f;

        /*
         * Whether touching crop rectangle (true) or not (false).
         */
        private boolean touching = false;

        /**
         * Holds one of the aspect codes below. Only aspectFree (0) selects free edge dragging; any
         * other value, including a code setCropAspect does not recognise, uses the ratio-locked
         * branch of onTouch.
         */
        private int cropAspectMode = 0;
        /**
         * Final fields with constant initialisers are constant variables, which is why they can
         * serve as switch case labels in setCropAspect even though they are not static.
         */
        public final int aspectFree = 0;
        public final int aspectOriginal = 1;
        public final int aspectSquare = 11;
        public final int aspect3x4 = 34;
        public final int aspect4x3 = 43;
        public final int aspect4x5 = 45;
        public final int aspect5x4 = 54;
        public final int aspect3x2 = 32;
        public final int aspect2x3 = 23;
        public final int aspect9x16 = 916;
        public final int aspect16x9 = 169;
        public final int aspect1x2 = 12;
        public final int aspect2x1 = 21;

        /**
         * Drag-mode ids held in dragMode. onTouch picks one on ACTION_DOWN and dispatches on it
         * for ACTION_MOVE. dragNone means no active drag, and dragMove translates the rectangle
         * without resizing it.
         */
        private final int edgeLeft = 10;
        private final int edgeTop = 11;
        private final int edgeRight = 12;
        private final int edgeBottom = 13;
        private final int cornerTopLeft = 14;
        private final int cornerTopRight = 15;
        private final int cornerBottomRight = 16;
        private final int cornerBottomLeft = 17;
        private final int dragNone = -1;
        private final int dragMove = 20;
        private int dragMode = dragNone;

        /**
         * Hit tolerance in view pixels around the crop border. ACTION_DOWN accepts touches up to
         * twice this (100 px) outside the rectangle, and each edge band reaches 50 px either side
         * of the edge.
         */
        private float touchSlop = 50.0f;
        /**
         * Touch position at ACTION_DOWN. In ratio-locked mode it is overwritten after every move,
         * so dx is the change since the previous event rather than since the finger went down.
         */
        private float touchDownX;
        private float touchDownY;

        /**
         * Size of the displayed image in view pixels (bitmap size times scale). The crop rectangle
         * is kept within this area, offset by padding.
         */
        private float scaledWidth;
        private float scaledHeight;

        /**
         * Space the image may occupy after menus, banner, edit margin and padding are subtracted;
         * layoutImage fits the bitmap inside it.
         */
        private float viewportWidth;
        private float viewportHeight;
        /**
         * Transparent band on every side of the image. It lets the corner handles, drawn with
         * radius padding - 2 = 18, extend past the image edge, and every crop coordinate includes
         * this offset.
         */
        private float padding = 20.0f;
        /**
         * Smallest side length in view pixels that edge, corner and pinch resizing will allow.
         */
        private float minCropSize = 60.0f;

        /**
         * View size used by onMeasure and the overlay bitmap: the scaled image plus padding on
         * both sides. For a 680x340 image it is 720x380.
         */
        private float canvasWidth;
        private float canvasHeight;

        /**
         * Size of the resampled bitmap actually drawn, not the original file size; rotatedWidth
         * and rotatedHeight hold the original size.
         */
        private float bitmapWidth;
        private float bitmapHeight;

        /**
         * Centre of the crop rectangle captured when the second finger goes down. When no edge
         * touches the image border, pinch resizing keeps the rectangle centred here.
         */
        float pinchCenterX;
        float pinchCenterY;
        /**
         * Finger distance at the second finger's ACTION_POINTER_DOWN. Each pinch move compares the
         * current distance against it, so the rate stays relative to where the pinch began.
         */
        private float pinchStartDistance;
        /**
         * False when both fingers land inside the crop rectangle and true otherwise; pinch
         * resizing only happens while it is true.
         */
        boolean pinching = false;

        private float[] pivotPoint;
        /**
         * Original image size in pixels, read from preferences with a default of 100. getCropRect
         * scales view coordinates into this size.
         */
        private float rotatedWidth;
        private float rotatedHeight;
        /**
         * Rotation in degrees read from preferences. getCropRect maps the crop rectangle
         * differently for 90, 180 and 270.
         */
        private int orientation;

        private Context context;

        /**
         * Construction fully prepares the view: the viewport is sized, the image is loaded and
         * laid out, and the original size is read. The context is later cast to ACrop if loading
         * fails, so it must be that activity.
         */
        public CropView(Context context, Uri imageUri) {
                super(context);
                this.context = context;
                setOnTouchListener(this);

                Resources resources = context.getResources();

                // disp size
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this.context);
                // The height read here is replaced a few lines below, so only the stored width
                // survives from these two reads.
                viewportWidth = preferences.getInt(resources.getString(R.string.set_view_width), 300);
                viewportHeight = preferences.getInt(resources.getString(R.string.set_view_height), 300);

                int dispHeight = preferences.getInt(resources.getString(R.string.set_disp_height), 300);
                // ボタン用の領域を取得
                final float topmenuMargin = this.context.getResources().getDimension(R.dimen.crop_top_menu_height);
                final float menuMargin = this.context.getResources().getDimension(R.dimen.crop_menu_height);
                final float bannerMargin = this.context.getResources().getDimension(R.dimen.ad_banner_height);
                // Example with assumed sizes: a 1920 px display height minus menus of 150 and 200
                // and a banner of 150 leaves 1420 px for the image.
                viewportHeight = dispHeight - topmenuMargin - menuMargin - bannerMargin;

                // enclose size and margin
                float editmargin = context.getResources().getDimension(R.dimen.crop_edit_margin);
                // Both axes lose the edit margin and the padding on each side. With an edit margin
                // of 16 the 1420 px height becomes 1420 - 32 - 40 = 1348.
                viewportWidth -= (editmargin * 2) + (padding * 2);
                viewportHeight -= (editmargin * 2) + (padding * 2);
                // initialize "paint" for each view
                initPaints();
                // initPaints has to run first, because setImage lays the image out and layoutImage
                // uses imageMatrix, blackPaint and clearPaint.
                setImage(imageUri);
                // Runs after setImage even when loading failed, so rotatedWidth, rotatedHeight,
                // orientation and aspectRatio are always set once construction returns.
                getOriginalSize();
        }

        /**
         * Tolerates null and already recycled bitmaps, so release can pass fields whether or not
         * loading succeeded.
         */
        private void recycleBitmap(Bitmap bmp) {
                if (bmp != null && !bmp.isRecycled()) {
                        bmp.recycle();
                }
                // Asks the runtime for a collection after every call, including when nothing was
                // recycled.
                System.gc();
        }

        /**
         * Creates every matrix and paint. The stroke and handle colours set here are only starting
         * values, because onDraw sets them again on every frame.
         */
        private void initPaints() {
                imageMatrix = new Matrix();
                bitmapPaint = new Paint(Paint.DITHER_FLAG);
                bitmapPaint.setFilterBitmap(true);

                overlayMatrix = new Matrix();

                // clear paint for cropped image
                clearPaint = new Paint(Paint.DITHER_FLAG);
                clearPaint.setStyle(Paint.Style.FILL);
                // DST_OUT keeps the destination only where this paint is transparent. The paint's
                // default colour is opaque, so a rectangle drawn with it erases the overlay pixels
                // fully and lets the image show through undimmed.
                clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));

                // paint for dim background
                blackPaint = new Paint(Paint.DITHER_FLAG);
                blackPaint.setColor(Color.BLACK);

                // Draws the overlay bitmap as a whole. Alpha 127 turns its opaque black into
                // roughly half darkness over the image.
                dimPaint = new Paint();
                dimPaint.setStyle(Paint.Style.FILL);
                dimPaint.setAlpha(127);

                // A single paint reused for the border, the grid and the handle outlines; onDraw
                // changes its width, colour and alpha between those uses.
                strokePaint = new Paint(Paint.DITHER_FLAG);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setStrokeWidth(3);
                strokePaint.setColor(Color.GREEN);
                strokePaint.setAntiAlias(true);

                // Fills the corner handle circles; onDraw switches its colour depending on whether
                // a touch is active.
                handlePaint = new Paint(Paint.DITHER_FLAG);
                handlePaint.setStyle(Paint.Style.FILL);
                handlePaint.setColor(Color.WHITE);
                handlePaint.setAlpha(255);
                handlePaint.setAntiAlias(true);

        }

        /**
         * Rebuilds the image transform from scratch and schedules a redraw. It invalidates even
         * when the matrix is null, for example after release.
         */
        private void updateMatrix() {
                if (imageMatrix != null) {
                        imageMatrix.reset();
                        // The pivot is the centre of the scaled image shifted by padding, in the
                        // same coordinate space as the crop rectangle.
                        imageMatrix.preRotate(rotation, (bitmapWidth * scale) / 2 + padding, (bitmapHeight * scale) / 2
                                        + padding);
                        // preScale applies to bitmap points before the rotation, so pixels are
                        // first scaled into view size.
                        imageMatrix.preScale(scale, scale);
                        // postTranslate applies last. Example: with scale 0.5 and offsets 20,
                        // bitmap pixel (100, 40) lands at view point (70, 40).
                        imageMatrix.postTranslate(offsetX, offsetY);
                }
                invalidate();
        }

        /**
         * Reads the orientation and the original size from preferences and derives the initial
         * aspectRatio from them. A 4000x2000 image gives 2.0; the 100x100 defaults give 1.0.
         */
        private void getOriginalSize() {
                Resources resources = context.getResources();
                // crop data
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // Any value other than 90, 180 and 270 takes the default paths in getCropRect.
                orientation = preferences.getInt(context.getResources().getString(R.string.set_original_orientation), 0);
                // BitmapLoader stores the size already upright (swapped for quarter turns), so
                // both branches read it as it is and rotatedWidth and rotatedHeight describe the
                // image as displayed.
                if (orientation != 0 && orientation != 180) {
                        rotatedHeight = preferences
                                        .getInt(resources.getString(R.string.set_original_height), 100);
                        rotatedWidth = preferences.getInt(resources.getString(R.string.set_original_width), 100);
                } else {
                        rotatedWidth = preferences.getInt(resources.getString(R.string.set_original_width), 100);
                        rotatedHeight = preferences
                                        .getInt(resources.getString(R.string.set_original_height), 100);
                }
                // A stored height of 0 would make this ratio infinite, which
                // setCropAspect(aspectOriginal) would then reuse.
                aspectRatio = rotatedWidth / rotatedHeight;
        }

        /**
         * Fits the loaded bitmap into the viewport, sizes the view and overlay, resets the crop
         * rectangle to the whole image, then paints the mask and the image transform. The bitmap
         * must already be loaded.
         */
        private void layoutImage() {
                bitmapWidth = sourceBitmap.getWidth();
                bitmapHeight = sourceBitmap.getHeight();
                if (bitmapWidth > bitmapHeight) {
                        // Both branches compute the same fit, the smaller of the two axis ratios.
                        // Example: a 1480x740 bitmap in a 680x1000 viewport gets min(0.459, 1.351)
                        // = 0.459 and shows as 680x340.
                        scale = Math.min(viewportWidth / bitmapWidth, viewportHeight / bitmapHeight);
                        scaledWidth = bitmapWidth * scale;
                        scaledHeight = bitmapHeight * scale;
                        // The centring term is zero because scaledWidth already equals bitmapWidth
                        // * scale, so the offset reduces to padding.
                        offsetX = (0 + (scaledWidth - bitmapWidth * scale) / 2) + padding;
                        offsetY = (0 + (scaledHeight - bitmapHeight * scale) / 2) + padding;
                } else {
                        scale = Math.min(viewportWidth / bitmapWidth, viewportHeight / bitmapHeight);
                        scaledWidth = bitmapWidth * scale;
                        scaledHeight = bitmapHeight * scale;
                        offsetX = 0 + (scaledWidth - bitmapWidth * scale) / 2 + padding;
                        offsetY = 0 + (scaledHeight - bitmapHeight * scale) / 2 + padding;
                }

                if (!ImageUriPrefs.isEnabled(context)) {
                        offsetX = (0 + (scaledWidth - bitmapWidth * scale * scale) / 2) + padding;
                        offsetY = (0 + (scaledHeight - bitmapHeight * scale * scale) / 2) + padding;
                }
                // Example: 680x340 scaled gives a 720x380 canvas with padding 20.
                canvasWidth = scaledWidth + padding * 2;
                canvasHeight = scaledHeight + padding * 2;

                // create overlay bitmap(size is EQ a view size)
                overlayBitmap = Bitmap.createBitmap(Math.round(canvasWidth), Math.round(canvasHeight),
                                Bitmap.Config.ARGB_8888);

                // The canvas must wrap the bitmap just created, because drawCropOverlay draws
                // through it.
                overlayCanvas = null;
                overlayCanvas = new Canvas(overlayBitmap);

                invalidate();

                // Starts with the crop rectangle covering the whole image: (20, 20) to (700, 360)
                // in the example above.
                cropLeft = padding;
                cropTop = padding;
                cropRight = scaledWidth + padding;
                cropBottom = scaledHeight + padding;
                cropWidth = cropRight - cropLeft;
                cropHeight = cropBottom - cropTop;

                drawCropOverlay();
                updateMatrix();
        }

        /**
         * Loads the image at a size bounded by the heap, makes small images bigger, forces a
         * mutable ARGB_8888 copy when needed, and lays it out. On failure it tells the ACrop
         * activity and returns before any layout, leaving overlayBitmap, overlayCanvas and the
         * crop fields unset.
         */
        private void setImage(Uri imageUri) {
                ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // Per-app heap limit in megabytes.
                int memHeapBase = activityManager.getMemoryClass();
                // The integer arithmetic runs before the result becomes a float, giving 40% of the
                // heap in bytes. For 256 MB that is 268435456 / 100 * 40 = 107374160.
                float maxHeapByte = memHeapBase * 1024 * 1024 / 100 * 40;

                float maxSide = 3000;
                // shrink the longest side until the bitmap fits in 40% of the heap
                for (float size = maxSide; true; size = size * 0.9f) {
                        // The test charges 32 bytes for every pixel of a square with this side,
                        // eight times the 4 bytes of an ARGB_8888 pixel. With the 107374160 budget
                        // the side shrinks 3000, 2700, 2430, 2187, 1968.3 and stops at about
                        // 1771.5.
                        if (size * size * 4 * 8 <= maxHeapByte) {
                                maxSide = size;
                                break;
                        }
                }

                // values for display
                if (null != pivotPoint) {
                        pivotPoint = null;
                }
                pivotPoint = new float[2];
                // set init pivotpoint
                pivotPoint[0] = 0;
                pivotPoint[1] = 0;

                // maxSide limits the longest side of the decoded bitmap.
                sourceBitmap = BitmapLoader.load(context, imageUri, maxSide);
                // The cast requires the hosting context to be an ACrop; the callback is the only
                // signal of a load failure.
                if (sourceBitmap == null) {
                        ((ACrop) context).onLoadFailed();
                        return;
                }
                if (sourceBitmap != null) {
                        bitmapWidth = sourceBitmap.getWidth();
                        bitmapHeight = sourceBitmap.getHeight();
                        // From here maxSide is a target size for enlarging small images, capped at
                        // 740.
                        maxSide = maxSide > 740 ? 740 : maxSide;
                        // Only bitmaps whose longer side is under 740 are enlarged. Larger bitmaps
                        // keep their decoded size.
                        if (Math.max(bitmapWidth, bitmapHeight) < maxSide) {
                                // The larger of the two factors is 740 divided by the shorter
                                // side, so the shorter side becomes 740. Example: 600x400 gives
                                // 1.85 and becomes 1110x740, making the longer side exceed 740.
                                float magni = Math.max(maxSide / Math.max(bitmapWidth, bitmapHeight), maxSide
                                                / Math.min(bitmapWidth, bitmapHeight));
                                sourceBitmap = Bitmap.createScaledBitmap(sourceBitmap, Math.round(bitmapWidth * magni),
                                                Math.round(bitmapHeight * magni), true);
                        }

                        // The copy is mutable and ARGB_8888; bitmaps already in that config are
                        // kept as they are.
                        if (sourceBitmap.getConfig() != Bitmap.Config.ARGB_8888) {
                                sourceBitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                        }
                }

                layoutImage();
        }

        /**
         * Translates the rectangle without changing its size, so it relies on cropWidth and
         * cropHeight being current.
         */
        private void moveCropRect(float eventX, float eventY) {
                // Adding the grab offset from ACTION_DOWN keeps the finger at the same spot inside
                // the rectangle instead of snapping the corner to it.
                float x = this.touchOffsetX + eventX;
                float x2 = x + cropWidth;
                float y = this.touchOffsetY + eventY;
                float y2 = y + cropHeight;
                // Each axis moves only if the whole rectangle stays strictly inside the canvas;
                // otherwise that axis keeps its old position while the other may still move.
                if ((0 < x) && (x2 < canvasWidth)) {
                        cropLeft = x;
                        cropRight = x2;
                }
                if ((0 < y) && (y2 < canvasHeight)) {
                        cropTop = y;
                        cropBottom = y2;
                }
                // The canvas test allows positions in the padding band, so this pulls the
                // rectangle back inside the image area.
                clampCropRect();
        }

        /**
         * Resets the crop rectangle for a newly chosen aspect. It only repaints the mask and view
         * and does not touch the image transform.
         */
        private void setInitAspect(float aspectRatio) {
                // Original mode always returns to the full image, whatever ratio is passed in.
                if (cropAspectMode == aspectOriginal) {
                        cropLeft = padding;
                        cropTop = padding;
                        cropRight = scaledWidth + padding;
                        cropBottom = scaledHeight + padding;
                        cropWidth = cropRight - cropLeft;
                        cropHeight = cropBottom - cropTop;
                } else {
                        // Chooses the largest rectangle of this ratio that fits the image.
                        // Example: 680x340 with ratio 1 gives 340*1 < 680, so the rectangle is
                        // 340x340.
                        if (scaledHeight * aspectRatio < scaledWidth) {
                                cropHeight = scaledHeight;
                                cropWidth = cropHeight * aspectRatio;
                        } else {
                                cropWidth = scaledWidth;
                                cropHeight = cropWidth / aspectRatio;
                        }
                        // Centres the rectangle in the canvas, which is also the image centre
                        // because padding is equal on both sides. The 340x340 example spans (190,
                        // 20) to (530, 360).
                        cropLeft = (canvasWidth / 2) - (cropWidth / 2);
                        cropRight = cropLeft + cropWidth;
                        cropTop = (canvasHeight / 2) - (cropHeight / 2);
                        cropBottom = cropTop + cropHeight;
                }
                drawCropOverlay();
                invalidate();
        }

        /**
         * Each call repaints the whole image area black before erasing the current rectangle, so
         * the hole cut by an earlier call is filled in again. The padding band is never painted
         * and stays transparent.
         */
        private void drawCropOverlay() {
                // draw background for clear
                overlayCanvas.drawRect(padding, padding, scaledWidth + padding, scaledHeight + padding, blackPaint);
                // clear the crop area
                overlayCanvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, clearPaint);
        }

        /**
         * Shifts the rectangle back inside the image area while keeping its cached size. The left
         * and top checks run before the right and bottom checks, so a rectangle larger than the
         * image ends up aligned to the right and bottom edges.
         */
        private void clampCropRect() {
                if (cropLeft < padding) {
                        cropLeft = padding;
                        cropRight = cropLeft + cropWidth;
                }

                if (cropTop < padding) {
                        cropTop = padding;
                        cropBottom = cropTop + cropHeight;
                }

                // Also moves cropLeft by the same amount, keeping the width unchanged.
                if (cropRight > (scaledWidth + padding)) {
                        cropRight = scaledWidth + padding;
                        cropLeft = cropRight - cropWidth;
                }

                if (cropBottom > (padding + scaledHeight)) {
                        cropBottom = scaledHeight + padding;
                        cropTop = cropBottom - cropHeight;
                }
        }

        /**
         * Compares sizes only, with exact float equality, so any change of even a fraction of a
         * pixel counts as a crop.
         */
        private boolean isCropChanged() {
                if (cropWidth != scaledWidth || cropHeight != scaledHeight) {
                        return true;
                }
                return false;
        }

        /*
         * Crop rectangle in original image pixels: left, top, right, bottom, width, height.
         */
        public int[] getCropRect() {
                // The copies are rewritten in rotated space for non-zero orientations, while the
                // crop fields themselves stay untouched apart from the width and height refresh
                // below.
                float left = cropLeft;
                float top = cropTop;
                float right = cropRight;
                float bottom = cropBottom;
                cropWidth = cropRight - cropLeft;
                cropHeight = cropBottom - cropTop;

                // Converts view pixels to original pixels. Example: a 4000 px wide original shown
                // 680 px wide gives about 5.882.
                float magniRate = rotatedWidth / scaledWidth;
                float magniWidth = rotatedWidth;
                float magniHeight = rotatedHeight;
                boolean noCrop = false;
                // When the rectangle still covers the whole image, the full original size is
                // returned instead of scaled values, which avoids rounding drift.
                if (!isCropChanged()) {
                        noCrop = true;
                }
                if (!noCrop) {
                        // The rectangle is mapped back into the unrotated frame. For 90 and 270
                        // the axes swap, so the returned bounds swap width and height as well.
                        switch (orientation) {
                        case 90: // 90
                                left = cropTop;
                                // Distance from the right edge of the canvas. Because canvasWidth
                                // - (scaledWidth + padding) equals padding, a rectangle touching
                                // the image's right side maps to top = padding and then to 0.
                                top = canvasWidth - cropRight;
                                right = left + cropHeight;
                                bottom = top + cropWidth;
                                magniWidth = rotatedHeight;
                                magniHeight = rotatedWidth;
                                break;
                        case 180: // 180
                                left = canvasWidth - cropRight;
                                top = canvasHeight - cropBottom;
                                right = left + cropWidth;
                                bottom = cropHeight + top;
                                break;
                        case 270: // 270
                                left = canvasHeight - cropBottom;
                                top = cropLeft;
                                right = left + cropHeight;
                                bottom = top + cropWidth;
                                magniWidth = rotatedHeight;
                                magniHeight = rotatedWidth;
                                break;
                        default:
                                break;
                        }

                        // Removes the padding offset, scales to original pixels and clamps at 0.
                        // Example: left 190 becomes (190 - 20) * 5.882 = 1000.
                        if ((left - padding) * magniRate > 0) {
                                left = (left - padding) * magniRate;
                        } else {
                                left = 0;
                        }
                        if ((top - padding) * magniRate > 0) {
                                top = (top - padding) * magniRate;
                        } else {
                                top = 0;
                        }
                        // Clamped to the original bound. Right 530 becomes 510 * 5.882 = 3000;
                        // bottom 360 becomes 340 * 5.882 = 2000, which equals a 2000 px height and
                        // so takes the bound.
                        if ((right - padding) * magniRate < magniWidth) {
                                right = (right - padding) * magniRate;
                        } else {
                                right = magniWidth;
                        }
                        if ((bottom - padding) * magniRate < magniHeight) {
                                bottom = (bottom - padding) * magniRate;
                        } else {
                                bottom = magniHeight;
                        }
                } else {
                        // no crop
                        switch (orientation) {
                        // Full image: 0 and 180 keep the stored size, and 90 and 270 swap it.
                        case 0:// 0
                        case 180:// 180
                                right = rotatedWidth;
                                bottom = rotatedHeight;
                                left = 0;
                                top = 0;
                                break;
                        case 90:// 90
                        case 270: // 270
                                right = rotatedHeight;
                                bottom = rotatedWidth;
                                magniWidth = rotatedHeight;
                                magniHeight = rotatedWidth;
                                left = 0;
                                top = 0;
                                break;
                        default:
                                break;
                        }
                }

                // magniWidth / magniHeight end up holding the returned size
                float width = right - left;
                // After the clamps above, right rarely exceeds the bound, so usually the else
                // branches run and the returned size is simply right - left and bottom - top. The
                // 1000-to-3000 example yields width 2000.
                float height = bottom - top;
                // When the rectangle overruns the bound it is shifted left by the overrun. If that
                // would go below 0, left becomes 0 and the size stays at the full bound.
                if (left + width > magniWidth) {
                        left = left - ((left + width) - magniWidth);
                        if (left < 0) {
                                left = 0;
                        } else {
                                magniWidth = width;
                        }
                } else {
                        magniWidth = width;
                }
                if (top + height > magniHeight) {
                        top = top - ((top + height) - magniHeight);
                        if (top < 0) {
                                top = 0;
                        } else {
                                magniHeight = height;
                        }
                } else {
                        magniHeight = height;
                }
                // Each value is rounded on its own, so the size may differ by one from
                // round(right) - round(left). Example: left 10.4 and right 20.6 round to 10 and
                // 21, but width 10.2 rounds to 10.
                return new int[] { Math.round(left), Math.round(top), Math.round(right), Math.round(bottom),
                                Math.round(magniWidth), Math.round(magniHeight) };
        }

        /**
         * Returns 1 when the values were queued for writing and -1 if building or queuing the edit
         * threw. getCropRect runs outside the try, so its exceptions still propagate.
         */
        public int saveCropRect() {
                int result = 1;
                // Computing the rectangle also refreshes cropWidth and cropHeight from the current
                // edges.
                int[] cropparams = getCropRect();

                try {
                        // Keys come from string resources, so the activity that later reads the
                        // crop must use the same resource names.
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                        editor.putInt(context.getResources().getString(R.string.set_cropped_left), cropparams[0]);
                        editor.putInt(context.getResources().getString(R.string.set_cropped_top), cropparams[1]);
                        editor.putInt(context.getResources().getString(R.string.set_cropped_right), cropparams[2]);
                        editor.putInt(context.getResources().getString(R.string.set_cropped_bottom), cropparams[3]);
                        editor.putInt(context.getResources().getString(R.string.set_cropped_width), cropparams[4]);
                        editor.putInt(context.getResources().getString(R.string.set_cropped_height), cropparams[5]);
                        // apply commits in memory at once and writes to disk in the background, so
                        // a failed disk write is not reported here.
                        editor.apply();
                } catch (Exception e) {
                        e.printStackTrace();
                        result = -1;
                }
                return result;
        }

        /**
         * Frees both bitmaps and drops the paints, matrices and context. Afterwards onDraw draws
         * nothing because sourceBitmap is null.
         */
        public void release() {
                context = null;
                // Both bitmaps are recycled, not only dropped, so their pixel memory is released
                // at once.
                recycleBitmap(overlayBitmap);
                overlayBitmap = null;
                recycleBitmap(sourceBitmap);
                sourceBitmap = null;
                overlayCanvas = null;
                strokePaint = null;
                clearPaint = null;
                strokePaint = null;
                handlePaint = null;
                dimPaint = null;
                blackPaint = null;
                overlayMatrix = null;
                imageMatrix = null;
                context = null;
        }

        /**
         * Draws in layers: the image, the dim mask, the crop frame with a rule-of-thirds grid, and
         * four corner handles. Nothing is drawn while no bitmap is loaded.
         */
        @Override
        protected void onDraw(Canvas canvas) {
                if (sourceBitmap != null) {
                        // Draws the image through the current transform, so the image stays
                        // aligned with the crop coordinates.
                        canvas.drawBitmap(sourceBitmap, imageMatrix, bitmapPaint);
                        // The half-transparent mask darkens only the image area outside the crop
                        // rectangle, because the rectangle was erased from it.
                        canvas.drawBitmap(overlayBitmap, overlayMatrix, dimPaint);

                        // Colours are set again on every frame because the paints are shared and
                        // the handle outlines below leave the stroke paint in the touched colour.
                        if (touching) {
                                strokePaint.setColor(getResources().getColor(R.color.crop_touched_color_dark));
                                strokePaint.setStrokeWidth(2);
                                handlePaint.setColor(getResources().getColor(R.color.crop_touched_color_dark));
                        } else {
                                strokePaint.setColor(Color.WHITE);
                                strokePaint.setStrokeWidth(2);
                                handlePaint.setColor(Color.WHITE);
                        }
                        // The frame is fully opaque, and the grid lines drawn next use alpha 175.
                        strokePaint.setAlpha(255);
                        canvas.drawRect(cropLeft, cropTop, cropRight, cropBottom, strokePaint);
                        strokePaint.setAlpha(175);
                        // Lines at one and two thirds of the cached width and height; stale cached
                        // sizes would misplace them.
                        canvas.drawLine(cropLeft + (cropWidth / 3), cropTop,
                                        cropLeft + (cropWidth / 3), cropBottom, strokePaint);
                        canvas.drawLine(cropLeft + (cropWidth / 3) * 2, cropTop,
                                        cropLeft + (cropWidth / 3) * 2, cropBottom, strokePaint);
                        canvas.drawLine(cropLeft, cropTop + (cropHeight / 3), cropRight, cropTop
                                        + (cropHeight / 3), strokePaint);
                        canvas.drawLine(cropLeft, cropTop + (cropHeight / 3) * 2, cropRight, cropTop
                                        + (cropHeight / 3) * 2, strokePaint);

                        // Handle radius is padding - 2, so a handle on the image border stays
                        // inside the view's padding band.
                        canvas.drawCircle(cropLeft, cropTop, padding - 2, handlePaint);
                        canvas.drawCircle(cropRight, cropTop, padding - 2, handlePaint);
                        canvas.drawCircle(cropLeft, cropBottom, padding - 2, handlePaint);
                        canvas.drawCircle(cropRight, cropBottom, padding - 2, handlePaint);

                        // handler
                        strokePaint.setStrokeWidth(4);
                        // Handle outlines always use the touched colour, whatever the touch state.
                        strokePaint.setColor(getResources().getColor(R.color.crop_touched_color_dark));
                        strokePaint.setAlpha(255);
                        canvas.drawCircle(cropLeft, cropTop, padding - 2, strokePaint);
                        canvas.drawCircle(cropRight, cropTop, padding - 2, strokePaint);
                        canvas.drawCircle(cropLeft, cropBottom, padding - 2, strokePaint);
                        canvas.drawCircle(cropRight, cropBottom, padding - 2, strokePaint);
                }
        }

        /**
         * Ignores the parent's size constraints and asks for exactly the canvas size, 0x0 if
         * loading failed.
         */
        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);

                // The cast truncates, while the overlay bitmap rounds, so a 720.6 px canvas
                // measures 720 against a 721 px overlay.
                int newWidth = (int) (canvasWidth);
                int newHeight = (int) (canvasHeight);

                setMeasuredDimension(newWidth, newHeight);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
        }

        /*
         * (non-Javadoc)
         * 
         * @see
         * android.view.View.OnTouchListener#onTouch(android.view.View,
         * android.view.MotionEvent)
         */
        @Override
        public boolean onTouch(View v, MotionEvent event) {
                // Masked action and pointer count pick the gesture: one pointer drags and two
                // pointers pinch. Events with three or more pointers change nothing but still
                // redraw.
                int action = event.getActionMasked();
                int count = event.getPointerCount();
                int pos = event.getActionIndex();
                // With a single pointer the raw action equals the masked one, so comparing it with
                // ACTION_DOWN, MOVE and UP works.
                int touchFlg = event.getAction();
                float x = 0;
                float y = 0;

                if (count == 1) {
                        // Event (All coordinate have point of view)
                        x = event.getX();
                        y = event.getY();

                        switch (touchFlg) {
                        // Chooses the drag mode from where the finger lands. Example with the
                        // rectangle at (190, 20)-(530, 360): a touch at (200, 30) falls in the
                        // left band (140 to 240) and the top band, becomes cornerTopLeft, misses
                        // the middle third, and stores a grab offset of (-10, -10).
                        case MotionEvent.ACTION_DOWN:
                                touchDownX = event.getX();
                                touchDownY = event.getY();
                                // Touches more than 100 px outside the rectangle leave touching
                                // false and dragMode at dragNone, so the following moves do
                                // nothing.
                                if ((cropLeft - touchSlop * 2 < x) && (x < cropRight + touchSlop * 2)
                                                && (cropTop - touchSlop * 2 < y) && (y < cropBottom + touchSlop * 2)) {
                                        touching = true;
                                        // For a rectangle under 100 px in both sides, a touch
                                        // deeper than padding inside it moves the rectangle
                                        // instead of grabbing an edge.
                                        if ((cropWidth < touchSlop * 2) && (cropHeight < touchSlop * 2)
                                                        && (cropLeft + padding < x) && (x < cropRight - padding)
                                                        && (cropTop + padding < y) && (y < cropBottom - padding)) {
                                                dragMode = dragMove;
                                        } else {
                                                // left
                                                if ((cropLeft - touchSlop <= x)
                                                // カットした画像の左側にフィットしている時
                                                                && (x <= cropLeft + ((cropLeft == 0) ? touchSlop * 2
                                                                                : touchSlop))) {
                                                        // The band gets twice the slop only when the left
                                                        // edge sits at x = 0.
                                                        dragMode = edgeLeft;
                                                }
                                                // right
                                                // カットした画像の右側にフィットしている時
                                                if ((cropRight - ((cropRight == scaledWidth) ? touchSlop * 2 : touchSlop) <= x)
                                                                && (x <= cropRight + touchSlop)
                                                                && (cropRight - x < x - cropLeft)) {
                                                        // Besides lying in the right band, the touch must be
                                                        // closer to the right edge than to the left, so in a
                                                        // narrow rectangle the nearer edge wins.
                                                        dragMode = edgeRight;
                                                }
                                                // top
                                                // カットした画像の上側にフィットしている時
                                                if ((cropTop - touchSlop <= y)
                                                                && (y <= cropTop + ((cropTop == 0) ? touchSlop * 2
                                                                                : touchSlop))) {
                                                        // A touch already in a left or right band that is
                                                        // also in the top band becomes the matching top
                                                        // corner.
                                                        if (dragMode == edgeLeft) {
                                                                dragMode = cornerTopLeft;
                                                        } else if (dragMode == edgeRight) {
                                                                dragMode = cornerTopRight;
                                                        } else {
                                                                dragMode = edgeTop;
                                                        }
                                                }
                                                // bottom
                                                // カットした画像の下側にフィットしている時
                                                if ((cropBottom - ((cropBottom == scaledHeight) ? touchSlop * 4
                                                                : touchSlop) <= y)
                                                                && (y <= cropBottom + touchSlop)
                                                                && (cropBottom - y < y - cropTop)) {
                                                        // Bottom overrides top and turns top corners into
                                                        // bottom corners. The touch must be closer to the
                                                        // bottom than to the top, so overlapping bands
                                                        // resolve to the nearer edge.
                                                        if (dragMode == edgeTop) {
                                                                dragMode = edgeBottom;
                                                        } else if (dragMode == cornerTopLeft) {
                                                                dragMode = cornerBottomLeft;
                                                        } else if (dragMode == cornerTopRight) {
                                                                dragMode = cornerBottomRight;
                                                        } else if (dragMode == edgeLeft) {
                                                                dragMode = cornerBottomLeft;
                                                        } else if (dragMode == edgeRight) {
                                                                dragMode = cornerBottomRight;
                                                        } else {
                                                                dragMode = edgeBottom;
                                                        }
                                                }
                                                // A touch in the hit area but in no band moves the
                                                // rectangle.
                                                if (dragMode == dragNone) {
                                                        dragMode = dragMove;
                                                }
                                        }

                                        // touch in the middle third moves the whole rectangle
                                        if (((cropLeft + (cropWidth / 3)) <= x)
                                                        && (x <= (cropLeft + ((cropWidth / 3) * 2)))
                                                        && ((cropTop + (cropHeight / 3)) < y)
                                                        && (y <= (cropTop + ((cropHeight / 3) * 2)))) {
                                                // This overrides every earlier choice, so the
                                                // central ninth of the rectangle always moves it.
                                                dragMode = dragMove;
                                        }
                                        // narrow rectangle: the middle third picks an edge instead of a corner
                                        if ((cropWidth < touchSlop * 2) && ((cropLeft + (cropWidth / 3)) <= x)
                                                        && (x <= (cropLeft + ((cropWidth / 3) * 2)))) {
                                                // Corners are reduced to the top or bottom edge, so
                                                // a narrow rectangle still lets its middle third be
                                                // dragged vertically.
                                                if ((dragMode == cornerTopLeft) || (dragMode == cornerTopRight)) {
                                                        dragMode = edgeTop;
                                                } else if ((dragMode == cornerBottomLeft)
                                                                || (dragMode == cornerBottomRight)) {
                                                        dragMode = edgeBottom;
                                                } else {
                                                        dragMode = dragMove;
                                                }
                                        }
                                        // The same reduction for short rectangles, turning corners
                                        // into the left or right edge.
                                        if ((cropHeight < touchSlop * 2) && ((cropTop + (cropHeight / 3)) < y)
                                                        && (y <= (cropTop + ((cropHeight / 3) * 2)))) {
                                                if ((dragMode == cornerTopLeft) || (dragMode == cornerBottomLeft)) {
                                                        dragMode = edgeLeft;
                                                } else if ((dragMode == cornerTopRight)
                                                                || (dragMode == cornerBottomRight)) {
                                                        dragMode = edgeRight;
                                                } else {
                                                        dragMode = dragMove;
                                                }
                                        }

                                        // offset between touch point and crop origin
                                        touchOffsetX = cropLeft - x;
                                        // The offset is recorded for every mode, but only
                                        // moveCropRect reads it.
                                        touchOffsetY = cropTop - y;
                                }
                                break;
                        // Both branches end by refreshing the cached size and repainting the mask,
                        // even when no edge moved.
                        case MotionEvent.ACTION_MOVE:
                                if (cropAspectMode != aspectFree) {
                                        // Only dx drives corner resizing. The vertical edge
                                        // follows from dx / aspectRatio, so vertical finger motion
                                        // alone does not resize a corner.
                                        float dx = x - touchDownX;
                                        float dy = y - touchDownY;
                                        switch (dragMode) {
                                        // Moving the top-left corner by dx = 30 with ratio 1 turns
                                        // (190, 20)-(530, 360) into (220, 50)-(530, 360), a
                                        // 310x310 rectangle.
                                        case cornerTopLeft: {
                                                float nextLeft = (cropRight - cropWidth) + dx;
                                                float nextTop = (cropBottom - cropHeight) + (dx / aspectRatio);
                                                // The step is dropped entirely if either edge would
                                                // leave the canvas or come within minCropSize of the
                                                // opposite edge.
                                                if ((0 < nextLeft) && (nextLeft < cropRight - minCropSize)
                                                                && (0 < nextTop)
                                                                && (nextTop < cropBottom - minCropSize)) {
                                                        // width border
                                                        if (nextLeft < padding) {
                                                                // When the left edge would cross the padding, it is
                                                                // pinned there, and height is recomputed from the
                                                                // ratio so the shape stays locked.
                                                                cropLeft = padding;
                                                                cropWidth = cropRight - cropLeft;
                                                                cropHeight = cropWidth / aspectRatio;
                                                                nextTop = cropBottom - cropHeight;
                                                        } else {
                                                                cropLeft = nextLeft;
                                                        }
                                                        // height border
                                                        if (nextTop < padding) {
                                                                cropTop = padding;
                                                                cropHeight = cropBottom - cropTop;
                                                                cropWidth = cropHeight * aspectRatio;
                                                                cropLeft = cropRight - cropWidth;
                                                        } else {
                                                                cropTop = nextTop;
                                                        }
                                                }
                                                break;
                                        }
                                        // Mirrors the top-left case: moving right grows width, and
                                        // the top edge rises by dx / aspectRatio.
                                        case cornerTopRight: {
                                                // cropLeft + cropWidth is the current right edge,
                                                // assuming the cached width is up to date.
                                                float nextRight = (cropLeft + cropWidth) + dx;
                                                float nextTop = (cropBottom - cropHeight) - (dx / aspectRatio);

                                                // The canvas bound lets the right edge enter the
                                                // padding band; the check just below then pins it to
                                                // the image edge.
                                                if ((cropLeft + minCropSize < nextRight)
                                                                && (nextRight < canvasWidth)
                                                                && (0 < nextTop)
                                                                && (nextTop < cropBottom - minCropSize)) {
                                                        // width border
                                                        if (nextRight > (scaledWidth + padding)) {
                                                                cropRight = scaledWidth + padding;
                                                                cropWidth = cropRight - cropLeft;
                                                                cropHeight = cropWidth / aspectRatio;
                                                                nextTop = cropBottom - cropHeight;
                                                        } else {
                                                                cropRight = nextRight;
                                                        }
                                                        // height border
                                                        if (nextTop < padding) {
                                                                cropTop = padding;
                                                                cropHeight = cropBottom - cropTop;
                                                                cropWidth = cropHeight * aspectRatio;
                                                                cropRight = cropLeft + cropWidth;
                                                        } else {
                                                                cropTop = nextTop;
                                                        }
                                                }
                                                break;
                                        }
                                        // Moving right grows both width and height, anchored at
                                        // the top-left corner.
                                        case cornerBottomRight: {
                                                float nextRight = (cropLeft + cropWidth) + dx;
                                                float nextBottom = (cropTop + cropHeight) + (dx / aspectRatio);
                                                if ((cropLeft + minCropSize < nextRight)
                                                                && (nextRight < canvasWidth)
                                                                && (cropTop + minCropSize < nextBottom)
                                                                && (nextBottom < canvasHeight)) {
                                                        // width border
                                                        if (nextRight > (scaledWidth + padding)) {
                                                                cropRight = scaledWidth + padding;
                                                                cropWidth = cropRight - cropLeft;
                                                                cropHeight = cropWidth / aspectRatio;
                                                                nextBottom = cropTop + cropHeight;
                                                        } else {
                                                                cropRight = nextRight;
                                                        }
                                                        // height border
                                                        if (nextBottom > (scaledHeight + padding)) {
                                                                cropBottom = scaledHeight + padding;
                                                                cropHeight = cropBottom - cropTop;
                                                                cropWidth = cropHeight * aspectRatio;
                                                                cropRight = cropLeft + cropWidth;
                                                        } else {
                                                                cropBottom = nextBottom;
                                                        }

                                                }
                                                break;
                                        }
                                        // Moving left (negative dx) grows the rectangle, because
                                        // the bottom moves by minus dx / aspectRatio.
                                        case cornerBottomLeft: {
                                                float nextLeft = (cropRight - cropWidth) + dx;
                                                float nextBottom = (cropTop + cropHeight) - (dx / aspectRatio);
                                                if ((0 < nextLeft) && (nextLeft < cropRight - minCropSize)
                                                                && (cropTop + minCropSize < nextBottom)
                                                                && (nextBottom < canvasHeight)) {
                                                        // width border
                                                        if (nextLeft < padding) {
                                                                cropLeft = padding;
                                                                cropWidth = cropRight - cropLeft;
                                                                cropHeight = cropWidth / aspectRatio;
                                                                nextBottom = cropTop + cropHeight;
                                                        } else {
                                                                cropLeft = nextLeft;
                                                        }
                                                        // height border
                                                        if (nextBottom > (scaledHeight + padding)) {
                                                                cropBottom = scaledHeight + padding;
                                                                cropHeight = cropBottom - cropTop;
                                                                cropWidth = cropHeight * aspectRatio;
                                                                cropLeft = cropRight - cropWidth;
                                                        } else {
                                                                cropBottom = nextBottom;
                                                        }
                                                }
                                                break;
                                        }
                                        // With a locked ratio, grabbing an edge translates the
                                        // whole rectangle instead of resizing it.
                                        case edgeLeft:
                                        case edgeTop:
                                        case edgeRight:
                                        case edgeBottom:
                                        case dragMove:
                                                moveCropRect(x, y);
                                                break;
                                        default:
                                                break;
                                        }
                                        // Resetting the reference point makes the next dx the
                                        // change since this event, keeping corner resizing
                                        // incremental.
                                        touchDownX = x;
                                        touchDownY = y;
                                } else {
                                        // Free mode: the grabbed edges follow the finger directly,
                                        // and each edge is kept at least minCropSize from the
                                        // opposite one.
                                        switch (dragMode) {
                                        case edgeLeft:
                                                // Positions in the padding band pass this test; the
                                                // clamp after the switch pulls them back to the
                                                // image edge.
                                                if ((0 <= x) && (x < cropRight - minCropSize)) {
                                                        cropLeft = x;
                                                }
                                                break;
                                        case edgeTop:
                                                if ((0 <= y) && (y < cropBottom - minCropSize)) {
                                                        cropTop = y;
                                                }
                                                break;
                                        case edgeRight:
                                                if ((cropLeft + minCropSize < x) && (x <= canvasWidth)) {
                                                        cropRight = x;
                                                }
                                                break;
                                        case edgeBottom:
                                                if ((cropTop + minCropSize < y) && (y <= canvasHeight)) {
                                                        cropBottom = y;
                                                }
                                                break;
                                        // A corner applies its two edge rules independently, so
                                        // one axis can follow the finger while the other is held
                                        // at the minimum size.
                                        case cornerTopLeft:
                                                if ((0 <= x) && (x < cropRight - minCropSize)) {
                                                        cropLeft = x;
                                                }
                                                if ((0 <= y) && (y < cropBottom - minCropSize)) {
                                                        cropTop = y;
                                                }
                                                break;
                                        case cornerTopRight:
                                                if ((cropLeft + minCropSize < x) && (x <= canvasWidth)) {
                                                        cropRight = x;
                                                }
                                                if ((0 <= y) && (y < cropBottom - minCropSize)) {
                                                        cropTop = y;
                                                }
                                                break;
                                        case cornerBottomRight:
                                                if ((cropLeft + minCropSize < x) && (x <= canvasWidth)) {
                                                        cropRight = x;
                                                }
                                                if ((cropTop + minCropSize < y) && (y <= canvasHeight)) {
                                                        cropBottom = y;
                                                }
                                                break;
                                        case cornerBottomLeft:
                                                if ((0 <= x) && (x < cropRight - minCropSize)) {
                                                        cropLeft = x;
                                                }
                                                if ((cropTop + minCropSize < y) && (y <= canvasHeight)) {
                                                        cropBottom = y;
                                                }
                                                break;
                                        // dragNone has no case here, so a touch that began outside
                                        // the hit area changes nothing.
                                        case dragMove:
                                                moveCropRect(x, y);
                                                break;
                                        }

                                        // Moves are excluded because moveCropRect already clamped
                                        // them while keeping their size. Clamping single edges
                                        // here would shrink the rectangle.
                                        if (dragMode != dragMove) {
                                                if (cropLeft < padding) {
                                                        cropLeft = padding;
                                                }
                                                if (cropRight > (scaledWidth + padding)) {
                                                        cropRight = scaledWidth + padding;
                                                }

                                                if (cropTop < padding) {
                                                        cropTop = padding;
                                                }
                                                if (cropBottom > (padding + scaledHeight)) {
                                                        cropBottom = scaledHeight + padding;
                                                }
                                        }
                                }
                                // Refreshing the cached size here keeps the grid, the later clamps
                                // and getCropRect in step with the edges just moved.
                                cropWidth = cropRight - cropLeft;
                                cropHeight = cropBottom - cropTop;
                                drawCropOverlay();
                                break;
                        // Ends a one-finger gesture and resets dragMode, so the next ACTION_DOWN
                        // starts classifying from dragNone.
                        case MotionEvent.ACTION_UP:
                                touching = false;
                                // Width and height were already refreshed on the last move;
                                // recomputing them here only matters if no move occurred.
                                if (dragMode != dragMove) {
                                        cropWidth = cropRight - cropLeft;
                                        cropHeight = cropBottom - cropTop;
                                }
                                // Clamps once more in case the move left the rectangle in the
                                // padding band.
                                if (dragMode == dragMove) {
                                        clampCropRect();
                                }
                                dragMode = dragNone;
                                invalidate();
                                break;
                        default:
                                break;
                        }
                } else if (count == 2) {
                        // Both pointers are read by index 0 and 1, so any further pointer is
                        // ignored.
                        float pinchX1 = event.getX(0) - event.getX(1);
                        float pinchY1 = event.getY(0) - event.getY(1);
                        // distance in pinch
                        float distance = (float) Math.sqrt(pinchX1 * pinchX1 + pinchY1 * pinchY1);
                        float x1 = event.getX(0);
                        float x2 = event.getX(1);
                        float y1 = event.getY(0);
                        float y2 = event.getY(1);
                        switch (action) {
                        // The rate base and the pinch centre are captured once, when the second
                        // finger lands.
                        case MotionEvent.ACTION_POINTER_DOWN:
                                pinchStartDistance = distance;
                                // Pinch resizing is enabled only when at least one finger is
                                // outside the rectangle.
                                if ((cropLeft < x1) && (x1 < cropRight) && (cropLeft < x2)
                                                && (x2 < cropRight) && (cropTop < y1)
                                                && (y1 < cropBottom) && (cropTop < y2)
                                                && (y2 < cropBottom)) {
                                        pinching = false;
                                } else {
                                        pinching = true;
                                }
                                // start point
                                pinchCenterX = (cropRight) - (cropWidth / 2);
                                // Centre of the rectangle, for example (360, 190) for (190,
                                // 20)-(530, 360).
                                pinchCenterY = (cropBottom) - (cropHeight / 2);
                                break;
                        // Rectangle sizes move by small steps per event rather than to distance /
                        // start, because the rate is measured from the pinch start while the size
                        // grows or shrinks from its current value.
                        case MotionEvent.ACTION_MOVE:
                                if (pinching) {
                                        // pinch rate
                                        float pinchRate = distance / pinchStartDistance;
                                        // current crop width
                                        float currentWidth = cropWidth * pinchRate;
                                        // Overwritten below whenever the rate is not exactly 1; at
                                        // exactly 1 the size stays as it is.
                                        float currentHeight = cropHeight * pinchRate;
                                        // pinch big
                                        if (pinchRate > 1) {
                                                // Growth is 1/50 of the rate-scaled size per event.
                                                // Example: width 300 at rate 1.2 becomes 300 +
                                                // 360/50 = 307.2.
                                                currentWidth = cropWidth + ((cropWidth * pinchRate) / 50);
                                                currentHeight = cropHeight + ((cropHeight * pinchRate) / 50);
                                                // 縮小
                                        } else if (pinchRate < 1) {
                                                // Shrinking is 1/30 per event. Example: width 300 at
                                                // rate 0.8 becomes 300 - 240/30 = 292. Both sides
                                                // use the same factor, so the ratio is kept.
                                                currentWidth = cropWidth - ((cropWidth * pinchRate) / 30);
                                                currentHeight = cropHeight - ((cropHeight * pinchRate) / 30);
                                        }
                                        // pinch width check
                                        if ((currentWidth < scaledWidth) && (currentHeight < scaledHeight)
                                                        && (currentWidth > minCropSize)
                                                        && (currentHeight > minCropSize)) {
                                                // Sizes must stay strictly smaller than the image
                                                // and larger than minCropSize; otherwise this event
                                                // leaves the rectangle unchanged.
                                                touching = true;
                                                // keep the edges that touch the image border fixed
                                                if ((cropLeft == padding) && (cropTop == padding)) {
                                                        // A rectangle resting in an image corner keeps that
                                                        // corner fixed and grows or shrinks away from it.
                                                        cropRight = currentWidth + cropLeft;
                                                        cropBottom = currentHeight + cropTop;
                                                } else if ((cropRight == (scaledWidth + padding))
                                                                && (cropTop == padding)) {
                                                        // Top-right corner anchored: left and bottom move.
                                                        cropLeft = cropRight - currentWidth;
                                                        cropBottom = currentHeight + cropTop;
                                                } else if ((cropRight == (scaledWidth + padding) && (cropBottom == (scaledHeight + padding)))) {
                                                        cropLeft = cropRight - currentWidth;
                                                        cropTop = cropBottom - currentHeight;
                                                } else if (cropLeft == padding && cropBottom == (scaledHeight + padding)) {
                                                        cropRight = currentWidth + cropLeft;
                                                        cropTop = cropBottom - currentHeight;
                                                } else {
                                                        // Away from image corners the rectangle is rebuilt
                                                        // around the centre captured at pinch start. It is
                                                        // applied only if it stays inside the image;
                                                        // otherwise this step is skipped.
                                                        float adjustedLeft = pinchCenterX - (currentWidth / 2);
                                                        float adjustedRight = pinchCenterX + (currentWidth / 2);
                                                        float adjustedTop = pinchCenterY - (currentHeight / 2);
                                                        float adjustedBottom = pinchCenterY + (currentHeight / 2);
                                                        if ((adjustedLeft >= padding) && (adjustedRight <= scaledWidth + padding)
                                                                        && adjustedTop >= padding
                                                                        && (adjustedBottom <= scaledHeight + padding)) {
                                                                cropLeft = adjustedLeft;
                                                                cropRight = adjustedRight;
                                                                cropTop = adjustedTop;
                                                                cropBottom = adjustedBottom;
                                                        }
                                                }

                                                // Refreshed only when a size change passed the
                                                // check, keeping the cached size in step with the
                                                // edges.
                                                cropWidth = cropRight - cropLeft;
                                                cropHeight = cropBottom - cropTop;
                                                drawCropOverlay();
                                        }
                                }
                                break;
                        // Releasing either finger ends pinching for drawing purposes and clears
                        // the drag mode.
                        case MotionEvent.ACTION_POINTER_UP:
                                touching = false;
                                dragMode = dragNone;
                        }
                }
                // Every event redraws and is consumed, so this view never passes touches on to
                // others.
                invalidate();
                return true;
        }

        /**
         * Calls the default click handling and reports the click as handled whatever it returned.
         */
        @Override
        public boolean performClick() {
                super.performClick();
                return true;
        }

        /**
         * Stores the mode and, for every known code except aspectFree, sets the ratio and resets
         * the rectangle to the largest centred one of that ratio. An unknown code stores the mode
         * but keeps the old ratio and rectangle.
         */
        public void setCropAspect(int aspectMode) {
                cropAspectMode = aspectMode;
                switch (cropAspectMode) {
                // Uses the original image's ratio and resets to the full image through
                // setInitAspect's original-mode branch.
                case aspectOriginal:
                        aspectRatio = rotatedWidth / rotatedHeight;
                        setInitAspect(aspectRatio);
                        break;
                case aspectSquare:
                        aspectRatio = 1.0f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect1x2:
                        aspectRatio = 0.5f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect2x1:
                        aspectRatio = 2.0f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect3x4:
                        aspectRatio = 0.75f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect4x3:
                        aspectRatio = 4.0f / 3.0f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect4x5:
                        aspectRatio = 0.8f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect5x4:
                        aspectRatio = 1.25f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect2x3:
                        aspectRatio = 2.0f / 3.0f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect3x2:
                        aspectRatio = 3.0f / 2.0f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect9x16:
                        aspectRatio = 9.0f / 16.0f;
                        setInitAspect(aspectRatio);
                        break;
                case aspect16x9:
                        aspectRatio = 16.0f / 9.0f;
                        setInitAspect(aspectRatio);
                        break;
                // Free mode keeps the current rectangle; the zero ratio is never divided by,
                // because only the locked branch of onTouch uses it.
                case aspectFree:
                        aspectRatio = 0.0f;
                        break;
                }
        }

}
