/*
 * Suggests up to three history pages whose url contains the typed text, most recently visited
 * first. Each query runs as a HistoryQuery on ThreadPools.DATA_EXECUTOR. Starting a new query or
 * calling cancel sets the previous query's cancelled flag. The query checks that flag before it
 * starts, before reading rows and before reporting, so a superseded query stops at its next check.
 */
package it.ixnenex.kyms.data;

import android.database.Cursor;

import com.google.common.collect.Lists;

import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import it.ixnenex.browser.SuggestionsProvider;
import it.ixnenex.browser.SuggestionsProvider.SuggestionsCallback;
import it.ixnenex.browser.omnibox.Suggestion;
import it.ixnenex.kyms.util.ThreadPools;

/**
 * A suggestions provider that uses the history to show suggestions.
 */
public class HistorySuggestions implements SuggestionsProvider {

    /**
     * Created eagerly; all callers share one provider and therefore one current query.
     */
    private static HistorySuggestions INSTANCE = new HistorySuggestions();

    public static HistorySuggestions getInstance() {
        return INSTANCE;
    }

    private HistorySuggestions() {
    }

    /**
     * In the history table, column 1 is url and column 2 is title.
     */
    private static Suggestion toSuggestion(Cursor cursor) {
        String title = cursor.getString(2);
        String url = cursor.getString(1);
        return new Suggestion(Suggestion.Type.HISTORY, title, url);
    }


    static class HistoryQuery implements Runnable {

        final SuggestionsProvider owner;

        final SuggestionsCallback callback;

        final String query;

        /**
         * volatile so that a flag set on the caller's thread is seen by the executor thread.
         */
        volatile boolean cancelled;

        public HistoryQuery(SuggestionsProvider owner, String query, SuggestionsCallback callback) {
            this.owner = owner;
            this.query = query;
            this.callback = callback;
        }

        @Override
        public void run() {
            if (cancelled) {
                return;
            }

            SQLiteDatabase database = CollectionStore.getInstance().getDatabase();
            if (database == null) {
                return;
            }

            // For the text "foo" the pattern is "%foo%", which matches any url containing it.
            Cursor cursor = database.rawQuery("SELECT * FROM history WHERE url LIKE ? ORDER BY last_visited DESC LIMIT 3",
                    new String[]{"%" + query + "%"});
            try {
                // No matches means no callback at all.
                if (cursor.getCount() == 0) {
                    return;
                }

                if (cancelled) {
                    return;
                }
                List<Suggestion> suggestions = Lists.newArrayListWithCapacity(cursor.getCount());
                while (cursor.moveToNext()) {
                    suggestions.add(toSuggestion(cursor));
                }

                if (cancelled) {
                    return;
                }
                // The callback runs on the executor thread, not the main thread.
                callback.onSuggestionsReady(owner, query, suggestions);

            } finally {
                cursor.close();
            }
        }


    }

    private HistoryQuery currentQuery;

    /**
     * synchronized so that cancelling the old query and replacing currentQuery happen together
     * with respect to cancel.
     */
    @Override
    public synchronized void query(String query, SuggestionsCallback callback) {
        if (currentQuery != null) {
            currentQuery.cancelled = true;
        }
        currentQuery = new HistoryQuery(this, query, callback);
        ThreadPools.DATA_EXECUTOR.execute(currentQuery);
    }

    /**
     * Clearing currentQuery means the next query has nothing left to cancel.
     */
    @Override
    public synchronized void cancel() {
        if (currentQuery != null) {
            currentQuery.cancelled = true;
            currentQuery = null;
        }
    }

}
