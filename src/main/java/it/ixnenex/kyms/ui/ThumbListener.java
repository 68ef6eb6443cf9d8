/*
 * Contract for views that show a media item's thumbnail, title and import progress.
 */
package it.ixnenex.kyms.ui;

import android.graphics.Bitmap;

import it.ixnenex.kyms.data.MediaItem;

public interface ThumbListener extends ItemImportListener
{
    void onThumbLoaded(final int token, final Bitmap thumb);

    void setTitle(final String name);

    MediaItem getKFile();

    void setKFile(final MediaItem kFile);
}
