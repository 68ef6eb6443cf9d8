package it.ixnenex.browser;

/**
 * The app resources the browser code uses, under the names it reads them by.
 */
public final class AppResources {
    public static final class Dimen {
        public static final int omnibox_suggestion_height = it.ixnenex.kyms.R.dimen.omnibox_suggestion_height;
        public static final int tab_thumb_size = it.ixnenex.kyms.R.dimen.tab_thumb_size;
    }

    public static final class Drawable {
        public static final int ic_add_white_24dp = it.ixnenex.kyms.R.drawable.ic_add_white_24dp;
        public static final int ic_chevron_left_big_black_24dp = it.ixnenex.kyms.R.drawable.ic_chevron_left_big_black_24dp;
        public static final int ic_expand_more_big_black_24dp = it.ixnenex.kyms.R.drawable.ic_expand_more_big_black_24dp;
        public static final int ic_folder_black_24dp = it.ixnenex.kyms.R.drawable.ic_folder_black_24dp;
    }

    public static final class Id {
        public static final int browser_history_container = it.ixnenex.kyms.R.id.browser_history_container;
        public static final int browser_home = it.ixnenex.kyms.R.id.browser_home;
        public static final int browser_location_bar = it.ixnenex.kyms.R.id.browser_location_bar;
        public static final int browser_menu = it.ixnenex.kyms.R.id.browser_menu;
        public static final int browser_progress = it.ixnenex.kyms.R.id.browser_progress;
        public static final int browser_tab_list = it.ixnenex.kyms.R.id.browser_tab_list;
        public static final int browser_tabs = it.ixnenex.kyms.R.id.browser_tabs;
        public static final int browser_webviews = it.ixnenex.kyms.R.id.browser_webviews;
        public static final int clear_history = it.ixnenex.kyms.R.id.clear_history;
        public static final int clear_history_container = it.ixnenex.kyms.R.id.clear_history_container;
        public static final int control_container = it.ixnenex.kyms.R.id.control_container;
        public static final int daysRecyclerView = it.ixnenex.kyms.R.id.daysRecyclerView;
        public static final int delete_button = it.ixnenex.kyms.R.id.delete_button;
        public static final int entriesRecyclerView = it.ixnenex.kyms.R.id.entriesRecyclerView;
        public static final int input = it.ixnenex.kyms.R.id.input;
        public static final int navigation_button = it.ixnenex.kyms.R.id.navigation_button;
        public static final int omnibox_results_container = it.ixnenex.kyms.R.id.omnibox_results_container;
        public static final int progress = it.ixnenex.kyms.R.id.progress;
        public static final int tab_thumb_container = it.ixnenex.kyms.R.id.tab_thumb_container;
        public static final int toolbar = it.ixnenex.kyms.R.id.toolbar;
        public static final int url_action_container = it.ixnenex.kyms.R.id.url_action_container;
    }

    public static final class Layout {
        public static final int adapter_history_days = it.ixnenex.kyms.R.layout.adapter_history_days;
        public static final int adapter_history_entries = it.ixnenex.kyms.R.layout.adapter_history_entries;
        public static final int browser_history = it.ixnenex.kyms.R.layout.browser_history;
        public static final int browser_main = it.ixnenex.kyms.R.layout.browser_main;
        public static final int browser_suggestion = it.ixnenex.kyms.R.layout.browser_suggestion;
        public static final int browser_urlbar = it.ixnenex.kyms.R.layout.browser_urlbar;
        public static final int dlg_input = it.ixnenex.kyms.R.layout.dlg_input;
    }

    public static final class String {
        public static final int ARE_YOU_SURE_DELETE_HISTORY = it.ixnenex.kyms.R.string.ARE_YOU_SURE_DELETE_HISTORY;
        public static final int DELETE = it.ixnenex.kyms.R.string.DELETE;
        public static final int NO = it.ixnenex.kyms.R.string.NO;
        public static final int OK = it.ixnenex.kyms.R.string.OK;
        public static final int RENAME = it.ixnenex.kyms.R.string.RENAME;
        public static final int YES = it.ixnenex.kyms.R.string.YES;
        public static final int menu_add_bookmark = it.ixnenex.kyms.R.string.menu_add_bookmark;
        public static final int menu_bookmarks = it.ixnenex.kyms.R.string.menu_bookmarks;
        public static final int menu_desktop_mode = it.ixnenex.kyms.R.string.menu_desktop_mode;
        public static final int menu_forward = it.ixnenex.kyms.R.string.menu_forward;
        public static final int menu_history = it.ixnenex.kyms.R.string.menu_history;
        public static final int menu_reload = it.ixnenex.kyms.R.string.menu_reload;
        public static final int menu_stop = it.ixnenex.kyms.R.string.menu_stop;
    }
}
