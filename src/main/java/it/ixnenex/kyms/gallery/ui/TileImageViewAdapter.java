/*
 * Supplies square tiles to TileImageView from a BitmapRegionDecoder, next to a low-resolution
 * source Tile for the whole image. setSource installs the preview and clears the decoder.
 * setDecoder then takes the image size from the decoder and derives the level count, so it must
 * follow setSource. getTile decodes a tile by sampling the image by 2^level, reusing pooled
 * bitmaps where the platform allows. Fields are read and written under the adapter's lock, while
 * each decode locks only the decoder.
 */
package it.ixnenex.kyms.gallery.ui;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import it.ixnenex.kyms.gallery.data.BitmapPool;
import it.ixnenex.kyms.gallery.common.GalleryConfig;
import it.ixnenex.kyms.gallery.common.MathUtils;

public class TileImageViewAdapter implements TileImageView.TileSource {
    protected int sampleSize;
    protected int imageHeight;
    protected int imageWidth;
    protected Tile source;
    protected BitmapRegionDecoder decoder;

    public synchronized void reset() {
        source = null;
        imageWidth = 0;
        imageHeight = 0;
        sampleSize = 0;
        decoder = null;
    }

    /**
     * width and height stay as given until setDecoder replaces them with the decoder's size.
     */
    public synchronized void setSource(Tile source, int width, int height) {
        this.source = MathUtils.checkNotNull(source);
        this.imageWidth = width;
        this.imageHeight = height;
        decoder = null;
        sampleSize = 0;
    }

    public synchronized void setDecoder(BitmapRegionDecoder decoder) {
        this.decoder = MathUtils.checkNotNull(decoder);
        imageWidth = decoder.getWidth();
        imageHeight = decoder.getHeight();
        sampleSize = computeSampleSize();
    }

    /**
     * Levels from the full image down to the source tile's width. For a 4000 px image and a 640 px
     * source, the ratio 6.25 goes to MathUtils.ceilLog2. Negative results become 0. Throws if
     * source is null.
     */
    private int computeSampleSize() {
        return Math.max(0, MathUtils.ceilLog2((float) imageWidth / source.getWidth()));
    }

    /**
     * A tile spans tileSize << level image pixels per side, e.g. 256 << 2 = 1024, decoded with
     * inSampleSize 4 back to 256.
     */
    private Bitmap decodeTile(int level, int tileX, int tileY, int tileSize) {
        int tileLength = tileSize << level;
        Rect wantRegion = new Rect(tileX, tileY, tileX + tileLength, tileY + tileLength);
        BitmapRegionDecoder d1;
        Rect r2;
        // Decoder and bounds are read together under the adapter lock. The region must overlap the
        // image, or the assertion fails.
        synchronized (this) {
            d1 = decoder;
            if (d1 == null) return null;
            r2 = new Rect(0, 0, imageWidth, imageHeight);
            MathUtils.assertTrue(r2.intersect(wantRegion));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inSampleSize = (1 << level);
        Bitmap bitmap;
        // Locking the decoder serializes decodes that share it without holding the adapter lock
        // during the slow decode.
        synchronized (d1) {
            bitmap = d1.decodeRegion(r2, options);
        }
        if (bitmap == null) {
            Log.w("TileImageViewAdapter", "fail in decoding region");
            return null;
        }
        Bitmap result;
        // A region clipped at the image edge decodes smaller than a tile. It is copied into a full
        // tileSize square at the clipped offset divided by 2^level.
        if (wantRegion.equals(r2)) {
            result = bitmap;
        } else {
            result = Bitmap.createBitmap(tileSize, tileSize, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(result);
            c.drawBitmap(bitmap, (r2.left - wantRegion.left) >> level, (r2
                    .top - wantRegion.top) >> level, null);
        }
        return result;
    }

    @Override
    @TargetApi(11)
    public Bitmap getTile(int level, int tileX, int tileY, int tileSize) {
        if (!GalleryConfig.SUPPORTS_BITMAP_REUSE) {
            return decodeTile(level, tileX, tileY, tileSize);
        }
        final int tileLength = tileSize << level;
        final BitmapRegionDecoder d;
        final Rect s = new Rect(tileX, tileY, tileX + tileLength, tileY + tileLength);

        boolean drawBackground;
        synchronized (this) {
            d = decoder;
            if (d == null) return null;
            // True when the tile reaches past the image bounds, so decoded pixels will not cover
            // all of it.
            drawBackground = !(new Rect(0, 0, imageWidth, imageHeight)
                    .contains(s));
        }

        Bitmap tile = BitmapPool.getInstance().getBitmap(tileSize, tileSize);
        if (tile != null) {
            // A pooled bitmap may still hold an old tile, so it is cleared to transparent only
            // when the decode will not overwrite all of it.
            if (drawBackground) tile.eraseColor(0);
        } else {
            tile = Bitmap.createBitmap(tileSize, tileSize,
                    Bitmap.Config.ARGB_8888);
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = null;

        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inSampleSize = (1 << level);
        options.inBitmap = tile;

        try {
            bitmap = tile;
            synchronized (d) {
                bitmap = d.decodeRegion(s, options);
            }
        } finally {
            // If the decode returned another bitmap or null, or threw, tile is not handed out and
            // goes back to the pool.
            if (options.inBitmap != bitmap && options.inBitmap != null) {
                BitmapPool.getInstance().put(options.inBitmap);
                options.inBitmap = null;
            }
        }
        if (bitmap == null) {
            Log.w("TileImageViewAdapter", "fail in decoding region");
        }
        return bitmap;
    }

    @Override
    public Tile getSource() {
        return source;
    }

    @Override
    public int getImageHeight() {
        return imageHeight;
    }

    @Override
    public int getImageWidth() {
        return imageWidth;
    }

    @Override
    public int getLevelCount() {
        // This is the exponent computed in setDecoder, and 0 before any decoder is set.
        return sampleSize;
    }
}
