/*
 * Draws one image as a tile: a placeholder fill until its BitmapTexture is loaded, then the
 * texture mixed with the placeholder color at a falling ratio for 180 animation-time units, then
 * the texture alone. An optional FadeListener is told once, when the texture is first drawn
 * without mixing. A tile either wraps a decoded bitmap or holds only a scaled size, and takeOver
 * lets one tile inherit another's bitmap and texture. recycle returns the bitmap to BitmapPool.
 * The placeholder color, its on/off switch and the 640 size cap are static, so they apply to every
 * tile.
 */
package it.ixnenex.kyms.gallery.ui;

import android.graphics.Bitmap;
import android.graphics.RectF;

import it.ixnenex.kyms.gallery.data.BitmapPool;
import it.ixnenex.kyms.gallery.glrenderer.BitmapTexture;
import it.ixnenex.kyms.gallery.glrenderer.GLCanvas;
import it.ixnenex.kyms.gallery.common.MathUtils;

public class BitmapTile implements Tile {
    private static int maxSize = 640;
    private static int placeholderColor = 0xFF222222;
    private static boolean showPlaceholder = true;
    /**
     * Cleared after its single call. While it is set, an unloaded tile paints nothing in the
     * positioned draw.
     */
    private FadeListener listener;
    private BitmapTexture texture;

    // -1: not drawn yet, -2: waiting for the texture, -3: fade finished, otherwise the load time
    private long loadTime = -1;
    private int width;
    private int height;

    private Bitmap bitmap;

    public BitmapTile(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        this.bitmap = bitmap;
        texture = new BitmapTexture(bitmap);
    }

    /**
     * Size-only tile with no bitmap or texture, so it shows the placeholder until takeOver
     * supplies a texture.
     */
    public BitmapTile(int width, int height) {
        computeSize(width, height);
    }

    public void setListener(FadeListener listener) {
        this.listener = listener;
    }

    public static void setPlaceholderColor(int color) {
        BitmapTile.placeholderColor = color;
    }

    /**
     * A zero side falls back to 640x480. Otherwise both sides shrink by one factor so the longer
     * side is at most maxSize: 1280x960 gives f = 0.5 and 640x480, while 320x200 keeps f = 1.
     */
    private void computeSize(int width, int height) {
        if (width == 0 || height == 0) {
            height = (maxSize * 3) / 4;
            width = maxSize;
        }
        float f = Math.min(1.0f, maxSize / ((float) Math.max(width, height)));
        this.width = Math.round(width * f);
        this.height = Math.round(height * f);
    }

    /**
     * Keeps this object but adopts other's size and, when other has a texture, also its bitmap and
     * texture after releasing this tile's own. A tile that is not a BitmapTile wins instead and
     * this one is recycled. null leaves this tile unchanged.
     */
    public Tile takeOver(Tile other) {
        if (other == null) return this;
        if (!(other instanceof BitmapTile)) {
            recycle();
            return other;
        }
        BitmapTile bitmapTile = (BitmapTile) other;
        width = bitmapTile.width;
        height = bitmapTile.height;
        if (bitmapTile.texture != null) {
            if (bitmap != null) {
                BitmapPool.getInstance().put(bitmap);
            }
            if (texture != null) {
                texture.recycle();
            }
            bitmap = bitmapTile.bitmap;
            texture = bitmapTile.texture;
            // Clearing other's references first keeps the recycle below from freeing the bitmap
            // and texture this tile now owns.
            bitmapTile.bitmap = null;
            bitmapTile.texture = null;
        }
        bitmapTile.recycle();
        return this;
    }

    /**
     * Only a tile without a bitmap resizes, and a zero side is ignored rather than falling back to
     * 640x480.
     */
    public void setSizeIfEmpty(int width, int height) {
        if (bitmap == null && width != 0 && height != 0) {
            computeSize(width, height);
        }
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void noDraw() {
    }

    @Override
    public void recycle() {
        if (texture != null) {
            texture.recycle();
            texture = null;
        }
        if (bitmap != null) {
            BitmapPool.getInstance().put(bitmap);
            bitmap = null;
        }
    }

    public static void disablePlaceholder() {
        showPlaceholder = false;
    }

    public static void enablePlaceholder() {
        showPlaceholder = true;
    }

    /**
     * Unloaded, a tile without a listener marks itself waiting (-2). The first loaded draw after
     * that stamps loadTime, so only tiles seen unloaded fade. A tile already loaded on its first
     * draw stays at -1 and draws plainly at once.
     */
    @Override
    public void draw(GLCanvas canvas, int x, int y, int w, int h) {
        if (texture == null || !texture.isLoaded()) {
            if (listener == null) {
                if (loadTime == -1) loadTime = -2;
                if (showPlaceholder) canvas.fillRect(x, y, w, h, placeholderColor);
            }
        } else {
            if (loadTime == -2) {
                loadTime = AnimationTime.get();
            }
            // isFadeFinished returns true while the fade runs. After 180 units it sets -3, and
            // this takes the plain branch, which fires the listener once.
            if (isFadeFinished()) {
                // Example: 90 units after loadTime, currentFadeAlpha gives 1 - 90/180 = 0.5.
                texture.drawMixed(canvas, placeholderColor, currentFadeAlpha(), x, y, w, h);
            } else {
                texture.draw(canvas, x, y, w, h);
                if (listener != null) {
                    listener.onFadeFinished(this);
                    listener = null;
                }
            }
        }
    }

    /**
     * This variant never fades. It fills with the placeholder color regardless of showPlaceholder
     * and fires the listener on the first loaded draw.
     */
    @Override
    public void draw(GLCanvas canvas, RectF source, RectF target) {
        if (texture == null || !texture.isLoaded()) {
            canvas.fillRect(target.left, target.top, target.width(), target.height(), placeholderColor);
        } else {
            if (listener != null) {
                listener.onFadeFinished(this);
                listener = null;
            }
            texture.draw(canvas, source, target);
        }
    }

    // true while the placeholder is shown or still fading out
    public boolean isFadeFinished() {
        if (texture == null || !texture.isLoaded())
            return true;
        // -1 and -2 mean no fade was started, and -3 means it ended. Both report false.
        if (loadTime < 0) return false;
        if (AnimationTime.get() - loadTime >= 180) {
            loadTime = -3;
            return false;
        }
        return true;
    }

    /**
     * Clamped to 0..1, so 180 units or more gives 0.
     */
    private float currentFadeAlpha() {
        long delta = AnimationTime.get() - loadTime;
        return MathUtils.clamp(1.0f - delta / 180.0f, 0.0f, 1.0f);
    }

    public BitmapTexture getTexture() {
        return texture;
    }

    public interface FadeListener {
        void onFadeFinished(BitmapTile tile);
    }
}
