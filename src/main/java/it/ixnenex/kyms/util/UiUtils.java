/*
 * Caches display measurements and theme values in static fields and builds views, bitmaps, fades,
 * size strings and intents from them. init stores the application context and smallest width, then
 * calls updateMetrics to fill density and bar heights. The getters, dpToPx, createBottomBar and
 * the text and button factories read those fields, so init must run first. The bitmap helpers keep
 * their own caches for check circles and file icons. decodeSampledBitmap checks a CancelSignal
 * between its two decoding passes.
 */
package it.ixnenex.kyms.util;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.devspark.robototextview.widget.RobotoButton;
import com.devspark.robototextview.widget.RobotoTextView;

import it.ixnenex.browser.ViewUtils;
import it.ixnenex.kyms.R;
import it.ixnenex.kyms.app.AppInfo;
import it.ixnenex.kyms.ui.GradientHeaderLayout;
import it.ixnenex.kyms.ui.LayerAnimatorListener;

import java.text.DecimalFormat;
import java.util.HashMap;

public final class UiUtils {

    private static DisplayMetrics metrics;

    private static DisplayMetrics realMetrics;

    private static int statusBarHeight;

    private static int actionBarHeight;

    private static int bottomBarHeight;

    private static int pagerIndicatorHeight;

    private static float density;

    /**
     * Set by init; the media helpers need it, so they must not run before init.
     */
    private static Context appContext;

    private static ColorStateList textColors;

    /**
     * Index 0 holds the empty ring and index 1 the ring with a filled centre, built lazily by
     * getCheckCircleBitmaps.
     */
    private static Bitmap[] checkCircleBitmaps = new Bitmap[2];

    /**
     * Keyed by MIME type; only types that decoded to a bitmap are stored.
     */
    private static final HashMap<String, Bitmap> fileIconCache = new HashMap<String, Bitmap>();

    private static int smallestWidthDp;

    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    private static final String[] SIZE_UNITS = {"B", "KB", "MB", "GB", "TB"};

    private static final DecimalFormat SIZE_FORMAT = new DecimalFormat("#,##0.#");

    public static void init(Context context) {

        UiUtils.appContext = context;
        // Read once here and not refreshed by updateMetrics, so isTablet keeps the value seen at
        // init.
        smallestWidthDp = context.getResources().getConfiguration().smallestScreenWidthDp;

        updateMetrics(context, null);

        textColors = context.getResources().getColorStateList(R.color.default_text);

    }

    public static void updateMetrics(Context context, Configuration config) {
        Resources res = context.getResources();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // New DisplayMetrics objects are created on each call, so an object handed out earlier by
        // getMetrics keeps the old values.
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // Density is dpi divided by the 160 dpi default: 480 dpi gives 3.0, which dpToPx
        // multiplies by.
        density = (float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;

        realMetrics = new DisplayMetrics();

        // From API 17 the full display size comes from getRealMetrics. Earlier releases try the
        // raw size methods by reflection and, on any exception, reuse the ordinary metrics object.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            display.getRealMetrics(realMetrics);
        } else {

            try {
                realMetrics.widthPixels = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                realMetrics.heightPixels = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ex) {
                realMetrics = metrics;
            }
        }

        // The platform's status_bar_height dimen is looked up by name; when it is not found, the
        // previous height (initially 0) is kept.
        int statusResId = res.getIdentifier("status_bar_height", "dimen", "android");
        if (statusResId > 0) {
            statusBarHeight = res.getDimensionPixelSize(statusResId);
        }

        TypedValue tv = new TypedValue();

        // Likewise, the action bar height changes only when the theme resolves the attribute.
        if (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, res.getDisplayMetrics());
        }

        pagerIndicatorHeight = res.getDimensionPixelSize(R.dimen.pager_indicator_height);
        bottomBarHeight = res.getDimensionPixelSize(R.dimen.bottombar_height);


    }

    public static DisplayMetrics getMetrics() {

        return metrics;
    }

    public static int getStatusBarHeight() {
        return statusBarHeight;
    }

    public static int getActionBarHeight() {
        return actionBarHeight;
    }

    public static int getPagerIndicatorHeight() {
        return pagerIndicatorHeight;
    }

    public static int getBottomBarHeight() {
        return bottomBarHeight;
    }

    /**
     * A smallest width of 600 dp or more counts as a tablet here.
     */
    public static boolean isTablet() {
        return smallestWidthDp >= 600;
    }

    /**
     * Returns pixels for 90 dp on tablets and 50 dp otherwise, so at density 2.0 the result is 180
     * or 100.
     */
    public static int getBottomBarDp() {
        return isTablet() ? dpToPx(90) : dpToPx(50);
    }

    public static ColorStateList getTextColors() {
        return textColors;
    }

    /**
     * Shadow strip pinned to the bottom of a FrameLayout, full width with a wrapping height and a
     * transparent background.
     */
    public static GradientHeaderLayout createBottomBarShadow(Context context) {
        Resources res = context.getResources();
        int size = res.getDimensionPixelSize(R.dimen.bottombar_shadow_height);
        GradientHeaderLayout shadow = new GradientHeaderLayout(context, size);
        shadow.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        shadow.setBackgroundColor(Color.TRANSPARENT);
        return shadow;
    }

    /**
     * Bar along the bottom edge, bottom bar height tall under its shadow strip.
     */
    public static GradientHeaderLayout createBottomBar(Context context) {
        int shadow = context.getResources().getDimensionPixelSize(R.dimen.bottombar_shadow_height);
        GradientHeaderLayout bar = new GradientHeaderLayout(context, shadow);
        // Example: a 56 px bar with a 4 px shadow is 60 px tall, and the 4 px top padding keeps
        // content below the strip.
        bar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, bottomBarHeight + shadow, Gravity.BOTTOM));
        bar.setPadding(0, shadow, 0, 0);
        return bar;
    }

    public static TextView createTextView(Context context, int textSize, CharSequence text) {

        // Defaults to top-start gravity.
        return createTextView(context, textSize, text, Gravity.TOP | Gravity.START);
    }

    public static TextView createTextView(Context context, int textSize, CharSequence text, int gravity) {
        // textSize is in pixels because of COMPLEX_UNIT_PX. The text colours come from init, so
        // init must have run.
        TextView textView = new RobotoTextView(context);
        textView.setTextColor(textColors);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        textView.setGravity(gravity);
        textView.setText(text);

        return textView;
    }

    public static Button createButton(Context context, CharSequence text, int textSize) {
        return createButton(context, text, textSize, Gravity.TOP | Gravity.START);
    }

    public static Button createButton(Context context, CharSequence text, int textSize, int gravity) {

        Button button = new RobotoButton(context);
        button.setTextColor(textColors);
        button.setText(text);

        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        // The borderless selectable background is read from the theme. getResourceId yields 0 when
        // the attribute is missing, and the TypedArray is recycled once the id is read.
        TypedArray attrs = context.obtainStyledAttributes(new int[]{R.attr.selectableItemBackgroundBorderless});
        button.setBackgroundDrawable(ViewUtils.loadDrawable(context, attrs.getResourceId(0, 0)));
        attrs.recycle();
        return button;
    }

    public static boolean hasFreeSpace(long requestedBytes) {
        // The available byte count minus the request must stay above a 20 MiB margin (20,971,520
        // bytes). For example, 30 MiB available with a 15 MiB request returns false.
        return Closer.getAvailableBytes() - requestedBytes > 20 * 1024 * 1024;
    }

    public static boolean hasFreeSpaceAt(String path, long requestedBytes) {
        // Same 20 MiB margin, measured at the given path.
        return Closer.getAvailableBytesAt(path) - requestedBytes > 20 * 1024 * 1024;
    }

    public static void deleteMediaFile(String filePath) {
        // Deletes rows of the external Files table whose DATA column equals the path; the path is
        // passed as a bound argument, not inside the selection text.
        Uri uri = MediaStore.Files.getContentUri("external");
        ContentResolver resolver = appContext.getContentResolver();
        resolver.delete(uri, MediaStore.Files.FileColumns.DATA + " = ?", new String[]{filePath});
    }

    public static void scanMediaFile(String filePath) {
        // Asks the media scanner to index the file, passing no MIME type and no completion
        // callback.
        MediaScannerConnection.scanFile(appContext, new String[]{filePath}, null, null);
    }

    public static Bitmap createCheckImage(Context context, int size, boolean forSelection) {
        Resources res = context.getResources();
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int strokeSize = res.getDimensionPixelSize(R.dimen.grid_image_check_stroke);
        int padding = res.getDimensionPixelSize(R.dimen.grid_image_check_padding);
        // Half of the check_size dimen, used below as the circle's radius.
        float diameterFloat = res.getDimensionPixelSize(R.dimen.grid_image_check_size) / 2f;
        float x;
        float y;

        // Selection images place the mark in the top-right corner and others in the bottom-right,
        // each inset from the edge by padding plus the radius.
        if (forSelection) {
            x = size - (padding + diameterFloat);
            y = padding + diameterFloat;
        } else {
            x = y = size - (padding + diameterFloat);
        }

        // The whole bitmap is filled with the background colour before the disc is drawn over it.
        canvas.drawColor(res.getColor(R.color.check_image_background));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(res.getColor(R.color.check_image_mark_fill));
        canvas.drawCircle(x, y, diameterFloat, paint);

        // cx and cy are the top-left corner of the disc's bounding box, which serves as the origin
        // for the tick's points.
        float cx = x - diameterFloat;
        float cy = y - diameterFloat;
        // strokeSize / 2 is integer division, so a 3 px stroke insets the ring by 1 px, keeping
        // the stroke roughly within the disc.
        float r = diameterFloat - strokeSize / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(res.getColor(R.color.check_image_mark_path));
        paint.setStrokeWidth(strokeSize);

        Path p = new Path();
        p.addCircle(x, y, r, Path.Direction.CW);
        // The tick runs from left of centre down to a low point and then up to the right. With
        // radius 12 at x = y = 20 (so cx = cy = 8), the points are (14,20), (18,24) and (26,16).
        p.moveTo(x - diameterFloat / 2, y);
        p.lineTo(cx + 5 * diameterFloat / 6, cy + 4 * diameterFloat / 3);
        p.lineTo(cx + 3 * diameterFloat / 2, cy + 2 * diameterFloat / 3);
        canvas.drawPath(p, paint);

        return bitmap;
    }

    /**
     * Draws the same disc, ring and tick as createCheckImage, but centred in a bitmap of
     * check_circle_size with no background fill, so the corners stay transparent.
     */
    public static Bitmap createCheckCircle(Resources res) {
        int strokeSize = res.getDimensionPixelSize(R.dimen.grid_image_check_stroke);
        int padding = res.getDimensionPixelSize(R.dimen.grid_image_check_padding);
        int size = res.getDimensionPixelSize(R.dimen.check_circle_size);
        float diameterFloat = size / 2f;
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);

        float x;
        float y;

        x = y = diameterFloat;


        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(res.getColor(R.color.check_image_mark_fill));
        canvas.drawCircle(x, y, diameterFloat, paint);

        // The disc's bounding box starts at the bitmap origin, so the tick offsets are measured
        // from 0,0.
        float cx = 0;
        float cy = 0;
        float r = diameterFloat - strokeSize / 2;
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(res.getColor(R.color.check_image_mark_path));
        paint.setStrokeWidth(strokeSize);

        Path p = new Path();
        p.addCircle(x, y, r, Path.Direction.CW);
        p.moveTo(x - diameterFloat / 2, y);
        p.lineTo(cx + 5 * diameterFloat / 6, cy + 4 * diameterFloat / 3);
        p.lineTo(cx + 3 * diameterFloat / 2, cy + 2 * diameterFloat / 3);
        canvas.drawPath(p, paint);

        return bitmap;
    }

    public static Bitmap[] getCheckCircleBitmaps(Resources res) {
        int size = res.getDimensionPixelSize(R.dimen.check_circle_size);

        // Both bitmaps are rebuilt only when missing or when the check_circle_size dimen no longer
        // matches the cached width, as after a density change. Every caller gets the same shared
        // array.
        if (checkCircleBitmaps[0] == null || checkCircleBitmaps[0].getWidth() != size) {
            Canvas c = new Canvas();
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            final float radius = size / 2f;
            final int strokeSize = res.getDimensionPixelOffset(R.dimen.check_circle_stroke);
            final int fillColor = res.getColor(R.color.check_circle_fill);
            final int strokeColor = res.getColor(R.color.check_circle_border);

            // Create the unchecked bitmap
            Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            c.setBitmap(bm);
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeSize);
            // Radius minus half the stroke puts the ring's outer edge exactly at the bitmap
            // border.
            c.drawCircle(radius, radius, radius - strokeSize / 2f, paint);

            checkCircleBitmaps[0] = bm;

            // Create the checked bitmap
            bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            c.setBitmap(bm);

            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeSize);
            c.drawCircle(radius, radius, radius - strokeSize / 2f, paint);

            paint.setColor(fillColor);
            paint.setStyle(Paint.Style.FILL);
            // The fill is inset by 1.4 strokes, leaving a gap inside the ring: radius 20 with a 2
            // px stroke gives a fill radius of 17.2.
            c.drawCircle(radius, radius, radius - strokeSize * 1.4f, paint);

            checkCircleBitmaps[1] = bm;
        }

        return checkCircleBitmaps;
    }

    public static Bitmap getFileIcon(Resources resources, String mimeType) {
        Bitmap icon = fileIconCache.get(mimeType);
        // Only text/plain and application/pdf decode a resource. Other types return null and are
        // not cached, so they are checked again on every call.
        if (icon == null) {
            if (mimeType.equals("text/plain")) {
                icon = BitmapFactory.decodeResource(resources, R.drawable.ic_doc_txt);
            } else if (mimeType.equals("application/pdf")) {
                icon = BitmapFactory.decodeResource(resources, R.drawable.ic_doc_txt);
            }
        }
        if (icon != null) {
            fileIconCache.put(mimeType, icon);
        }
        return icon;
    }

    /**
     * Blends each channel as c1 + (int)(ratio * (c2 - c1)), truncating toward zero: red going from
     * 0xFF to 0x00 at ratio 0.5 gives 255 + (int)(-127.5) = 128. Channels are not clamped, so the
     * ratio should stay within 0 to 1.
     */
    public static int blendColors(float ratio, int color1, int color2) {
        int a1 = (color1 >> 24) & 0xFF;
        int r1 = (color1 >> 16) & 0xFF;
        int g1 = (color1 >> 8) & 0xFF;
        int b1 = color1 & 0xFF;
        int a2 = (color2 >> 24) & 0xFF;
        int r2 = (color2 >> 16) & 0xFF;
        int g2 = (color2 >> 8) & 0xFF;
        int b2 = color2 & 0xFF;
        return ((a1 + (int) (ratio * (a2 - a1))) << 24) | ((r1 + (int) (ratio * (r2 - r1))) << 16)
                | ((g1 + (int) (ratio * (g2 - g1))) << 8) | ((b1 + (int) (ratio * (b2 - b1))));
    }

    public static void crossFade(View currentView, View hiddenView, boolean animate) {
        // The hidden view fades from 1 to 0 and becomes GONE when its animation ends. The current
        // view is made VISIBLE at alpha 0 and fades to 1.
        if (animate) {
            hiddenView.setAlpha(1);
            hiddenView.animate().alpha(0).setListener(new LayerAnimatorListener(hiddenView) {
                @Override
                public void onLayerDone(Animator animation, View view) {
                    super.onLayerDone(animation, view);
                    view.setVisibility(View.GONE);
                }
            });
            currentView.setAlpha(0);
            currentView.setVisibility(View.VISIBLE);
            currentView.animate().alpha(1).setListener(new LayerAnimatorListener(currentView) {

            });
        } else {
            // Running fades are cancelled before the final state is set, so they stop changing
            // alpha.
            hiddenView.animate().cancel();
            currentView.animate().cancel();
            currentView.setAlpha(1);
            hiddenView.setVisibility(View.GONE);
            currentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * These overloads default to no animation, no hardware layer and no callbacks.
     */
    public static void setVisibility(View view, int visibility) {
        setVisibility(view, visibility, false, false, null, null);
    }

    public static void setVisibility(View view, int visibility, boolean animated) {
        setVisibility(view, visibility, animated, false, null, null);
    }

    public static void setVisibility(View view, int visibility, boolean animated, boolean useLayer) {
        setVisibility(view, visibility, animated, useLayer, null, null);
    }

    public static void setVisibility(final View view, final int visibility, boolean animated, final boolean useLayer, final Runnable onStart, final Runnable onEnd) {
        // Without animation, onEnd runs synchronously and onStart never runs. Alpha is reset to 1
        // so a view left partly faded shows fully.
        if (!animated) {

            view.animate().cancel();
            view.setVisibility(visibility);
            view.setAlpha(1);
            if (onEnd != null) onEnd.run();
            return;
        }

        float toAlpha = 0;
        view.animate().cancel();
        // When the view already has the target visibility, nothing happens and neither callback
        // runs.
        if (view.getVisibility() != visibility) {

            // Showing starts from alpha 0 and fades to 1; hiding keeps the current alpha and fades
            // to 0.
            if (visibility == View.VISIBLE) {
                view.setAlpha(0);
                view.setVisibility(View.VISIBLE);
                toAlpha = 1;
            }

            // A view being hidden that is already fully transparent skips the animation:
            // visibility is set directly, alpha is restored to 1 for a later show, and onEnd runs.
            if (view.getAlpha() != toAlpha) {

                // The hardware layer lasts only for the 300 ms fade and is removed in
                // onAnimationEnd.
                if (useLayer) {
                    view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                view.animate().alpha(toAlpha).setDuration(300L).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        if (onStart != null) {
                            onStart.run();
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (onEnd != null) {
                            onEnd.run();
                        }

                        if (useLayer) {
                            view.setLayerType(View.LAYER_TYPE_NONE, null);
                        }

                        // A hiding visibility is applied only after the fade, so the view stays
                        // drawn while it fades out; a shown view was already made visible before
                        // the animation started.
                        if (visibility != View.VISIBLE) {
                            view.setVisibility(visibility);
                        }

                    }
                });
            } else {
                view.setVisibility(visibility);
                view.setAlpha(1);
                if (onEnd != null) {
                    onEnd.run();
                }
            }
        }
    }

    /**
     * Adds 0.5 before truncating so the result rounds: 3 dp at density 1.5 is 4.5 + 0.5 = 5 px.
     */
    public static int dpToPx(int dp) {
        // Convert the dps to pixels, based on density scale
        return (int) (dp * density + 0.5f);
    }

    public static String formatSize(long size) {

        // Zero and negative sizes print just 0, with no unit.
        if (size <= 0) return "0";
        // digitGroups is the whole number of 1024 powers in size: 1536 gives about 1.06, so 1, and
        // 1536 / 1024 = 1.5 prints as "1.5 KB". The format keeps at most one decimal and groups
        // thousands.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return SIZE_FORMAT.format(size / Math.pow(1024, digitGroups)) + " " + SIZE_UNITS[digitGroups];
    }

    /**
     * Decodes twice: a bounds-only pass reads the image size, then the real decode uses a sample
     * size. The caller's options object is changed in place. reqWidth and reqHeight must be
     * positive, since zero throws ArithmeticException in the ratio division.
     */
    public static Bitmap decodeSampledBitmap(CancelSignal signal, int reqWidth, int reqHeight, byte[] data, int length, BitmapFactory.Options options) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inScaled = false;
        options.inSampleSize = 1;
        options.inPurgeable = false;
        // Decode inJustDecodeBounds=true to check dimensions
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeByteArray(data, 0, length, options);

        // An outWidth or outHeight of -1 means the bounds pass could not read the image.
        // Cancellation is also checked here, before the full decode.
        if (options.outWidth == -1 || options.outHeight == -1 || (signal != null && signal.isCancelled())) {
            return null;
        }

        // Calculate inSampleSize
        int widthRatio = options.outWidth / reqWidth;
        int heightRatio = options.outHeight / reqHeight;

        // The smaller ratio is used: 4000x3000 requested at 1000x1000 gives ratios 4 and 3, so 3
        // is passed on. At 1 or below, the sample size stays 1.
        int sampling = Math.min(widthRatio, heightRatio);

        if (sampling > 1) {
            options.inSampleSize = Closer.calculateInSampleSize(sampling);
        }

        options.inPurgeable = true;

        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, length, options);

    }

    /* Builds a debugInfo report for user
    * */
    public static String getDebugInfo() {
        return getDebugInfo(null);
    }

    public static String getDebugInfo(Exception e) {
        // The report starts with a fixed marker line, lists version, Android release, manufacturer
        // and model from AppInfo, adds the exception message when one is given, and ends with a
        // separator and a blank line.
        StringBuilder sb = new StringBuilder().append("-------- Do not remove --------")
                .append("\nVersion Code: ").append(AppInfo.versionCode).append(" - Name: ").append(AppInfo.versionName)
                .append("\nAndroid: ").append(AppInfo.androidVersion)
                .append("\nManufacturer: ").append(AppInfo.manufacturer)
                .append("\nModel: ").append(AppInfo.model);
        if (e != null) {
            sb.append("\nError: ").append(e.getMessage());
        }
        sb.append("\n-----------------------------------\n\n");
        return sb.toString();
    }

    public static Intent createEmailIntent(String recipient, String subject, String text) {
        Uri toUri = Uri.fromParts("mailto", recipient, null);
        // ACTION_SENDTO with a mailto URI targets email apps; the body extra is added only when
        // text is non-null.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, toUri);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        if (text != null) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return emailIntent;
    }

}
