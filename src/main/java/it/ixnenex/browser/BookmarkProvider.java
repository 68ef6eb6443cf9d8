/*
 * Bookmark storage contract. createBookmark builds an Item, which is then handed back to
 * addBookmark, updateBookmark or deleteBookmark. loadBookmarks reports the stored list, and each
 * operation reports its outcome through its own single-method callback.
 */
package it.ixnenex.browser;

import java.util.List;

/**
 * Stores bookmarks. Callbacks are delivered on the main thread.
 */
public interface BookmarkProvider {
    Item createBookmark(String name, String url);

    void loadBookmarks(LoadCallback callback);

    void addBookmark(Item item, AddCallback callback);

    void updateBookmark(Item item, UpdateCallback callback);

    void deleteBookmark(Item item, DeleteCallback callback);

    interface Item {
        String getUrl();

        void setUrl(String url);

        String getName();

        void setName(String name);
    }

    interface LoadCallback {
        void onLoaded(List<Item> items);
    }

    interface AddCallback {
        void onAdded(Item item);
    }

    interface UpdateCallback {
        void onUpdated(Item item);
    }

    interface DeleteCallback {
        void onDeleted(Item item);
    }
}
