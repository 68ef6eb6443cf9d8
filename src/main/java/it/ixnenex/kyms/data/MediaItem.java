/*
 * Base model for one stored media entry, and the factory that turns database rows or files on disk
 * into the right subclass. The type code or the file extension picks ImageItem, VideoItem or
 * DocumentItem. Shared fields are filled here, and then readFromCursor lets the subclass read its
 * own columns. Static helpers classify MIME types and extensions against fixed sets, and items
 * sort by their index field.
 */
package it.ixnenex.kyms.data;

import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.google.common.collect.ImmutableSet;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.net.URI;
import java.util.Date;
import java.util.Set;
import java.util.UUID;

public abstract class MediaItem implements Comparable {
    /**
     * text/plain counts as a media type in isMediaMimeType, alongside the image and video sets.
     */
    public static final Set<String> TEXT_MIME_TYPES = ImmutableSet.copyOf(new String[]{"text/plain"});
    public static final Set<String> VIDEO_MIME_TYPES = ImmutableSet.copyOf(new String[]{
            "video/mp4", "video/webm", "video/3gpp"});
    public static final Set<String> IMAGE_MIME_TYPES = ImmutableSet.copyOf(new String[]{
            "image/bmp", "image/x-windows-bmp", "image/gif", "image/jpeg",
            "image/pjpeg", "image/png", "image/webp"});

    /**
     * Extensions are stored in lower case; typeForExtension normalises its input before looking
     * here.
     */
    private static final Set<String> IMAGE_EXTENSIONS = ImmutableSet.copyOf(new String[]{
            "jpg", "jpeg", "png", "bmp", "gif", "webp"});

    private static final Set<String> VIDEO_EXTENSIONS = ImmutableSet.copyOf(new String[]{
            "mp4", "3gp", "webm"});

    private static final Set<String> DOCUMENT_EXTENSIONS = ImmutableSet.copyOf(new String[]{
            "txt"});

    public long id;
    public String name;
    public String uuid;
    public URI uri;
    public String extension;
    public long size;
    public int width;
    public int height;
    public ImportStatus state;
    public MediaType type;
    public Date date;
    public long albumId;
    /**
     * Position used for ordering; compareTo and compareByIndex compare only this field.
     */
    public int index;
    public boolean isImported;
    public byte[] encryptionKey;

    /**
     * Called at the end of fromCursor, after every shared field is set, to read the columns
     * specific to the subclass.
     */
    protected abstract void readFromCursor(Cursor cursor);

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException when compared with anything other than a MediaItem.
        return compareByIndex((MediaItem) another);
    }

    /**
     * Expects a row laid out as 0 id, 1 name, 2 uuid, 3 uri (may be NULL), 4 extension, 5 size, 6
     * width, 7 height, 8 import status code, 9 type code, 10 index, 11 date in epoch milliseconds,
     * 12 album id, 15 imported flag and 16 key blob; columns 13 and 14 belong to subclasses.
     */
    public static MediaItem fromCursor(Cursor cursor) {
        // The type is read first because it decides which subclass gets built.
        MediaType type = MediaType.fromCode(cursor.getInt(9));
        MediaItem result = createForType(type);

        result.type = type;
        result.id = cursor.getLong(0);
        result.name = cursor.getString(1);
        result.uuid = cursor.getString(2);
        // A NULL uri column leaves uri null instead of failing in URI.create.
        if (!cursor.isNull(3)) {
            result.uri = URI.create(cursor.getString(3));
        }
        result.extension = cursor.getString(4);
        result.size = cursor.getLong(5);
        result.width = cursor.getInt(6);
        result.height = cursor.getInt(7);
        result.state = ImportStatus.fromCode(cursor.getInt(8));
        result.index = cursor.getInt(10);
        result.encryptionKey = cursor.getBlob(16);
        result.date = new Date(cursor.getLong(11));
        result.albumId = cursor.getInt(12);
        // Any positive value counts as imported.
        result.isImported = cursor.getInt(15) > 0;
        result.readFromCursor(cursor);
        return result;
    }

    public static MediaItem createFromFile(long albumId, File file, boolean isImported) {
        return createFromFile(albumId, file, null, isImported);
    }

    /**
     * Returns null unless the name has a supported extension and a non-empty base name. For
     * example, Beach.JPG gives extension jpg, type IMAGE and name Beach, while notes.pdf and .png
     * both give null. When fileName is given it supplies the name and extension, while size and
     * uri still come from file.
     */
    public static MediaItem createFromFile(long albumId, File file, String fileName, boolean isImported) {
        MediaItem result = null;
        String absolutePath = file.getAbsolutePath();
        if (fileName == null) {
            fileName = FilenameUtils.getName(absolutePath);
        }
        String extension = FilenameUtils.getExtension(fileName);

        if (extension != null && !extension.isEmpty()) {
            extension = extension.toLowerCase();
            MediaType type = typeForExtension(extension);
            if (type != null) {
                String title = FilenameUtils.getBaseName(fileName);

                if (title != null && !title.isEmpty()) {
                    result = createForType(type);
                    result.uri = file.toURI();
                    result.name = title;
                    result.uuid = UUID.randomUUID().toString();
                    result.extension = extension;
                    result.size = file.length();
                    result.type = type;
                    result.date = new Date();
                    result.albumId = albumId;
                    // New items start at the screen nail import stage; id is left at 0.
                    result.state = ImportStatus.TOIMPORT_SCREENNAIL;
                    result.isImported = isImported;
                }
            }
        }

        return result;
    }

    /**
     * Copies the content fields but not id, which stays 0 on the new object. The copy gets a fresh
     * uuid and the current date, and it shares the same encryptionKey array object rather than a
     * duplicate.
     */
    void copyTo(MediaItem result) {
        result.name = this.name;
        result.uuid =  UUID.randomUUID().toString();
        result.uri = this.uri;
        result.extension = this.extension;
        result.size =  this.size;
        result.width = this.width;
        result.height = this.height;
        result.state = this.state;
        result.index = this.index;
        result.type = this.type;
        result.date = new Date();
        result.albumId = this.albumId;
        result.isImported = this.isImported;
        result.encryptionKey = this.encryptionKey;
    }

    public abstract MediaItem copy();

    public String getMimeType() {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        // Null when Android's MIME map has no entry for the extension.
        return mimeTypeMap.getMimeTypeFromExtension(extension);
    }

    /**
     * Trims and lower-cases first, so " Image/JPEG " matches; null or empty input gives false.
     */
    public static boolean isMediaMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        mimeType = mimeType.trim().toLowerCase();

        return IMAGE_MIME_TYPES.contains(mimeType) || VIDEO_MIME_TYPES.contains(mimeType) || TEXT_MIME_TYPES.contains(mimeType);
    }

    public static boolean isTextMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        mimeType = mimeType.trim().toLowerCase();

        return TEXT_MIME_TYPES.contains(mimeType);
    }

    public static boolean isVideoMimeType(String mimeType) {
        if (TextUtils.isEmpty(mimeType)) {
            return false;
        }

        mimeType = mimeType.trim().toLowerCase();

        return VIDEO_MIME_TYPES.contains(mimeType);
    }

    public static boolean isSupportedExtension(String extension) {
        return typeForExtension(extension) != null;
    }

    /**
     * The extension must not be null. Image is checked before video and document, so " MP4 "
     * becomes mp4 and maps to VIDEO; unknown values give null.
     */
    public static MediaType typeForExtension(String extension) {
        extension = extension.trim().toLowerCase();
        if (IMAGE_EXTENSIONS.contains(extension)) {
            return MediaType.IMAGE;
        } else if (VIDEO_EXTENSIONS.contains(extension)) {
            return MediaType.VIDEO;
        } else if (DOCUMENT_EXTENSIONS.contains(extension)) {
            return MediaType.DOCUMENT;
        } else {
            return null;
        }
    }

    /**
     * Any MediaType other than these three yields null.
     */
    private static MediaItem createForType(MediaType type) {
        switch (type) {
            case IMAGE:
                return new ImageItem();
            case VIDEO:
                return new VideoItem();
            case DOCUMENT:
                return new DocumentItem();
            default:
                return null;
        }
    }

    /**
     * Negative when this index is smaller: index 3 against 7 gives -4.
     */
    public int compareByIndex(MediaItem another) {
        return index - another.index;
    }
}
