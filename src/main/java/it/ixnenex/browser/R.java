package it.ixnenex.browser;

/**
 * The app and AppCompat resources the browser widgets use, under the names they read them by.
 */
public final class R {
    public static final class Animators {
        public static final int tab_thumb_state = it.ixnenex.kyms.R.animator.tab_thumb_state;
    }

    public static final class Colors {
        public static final int dark_mode_tint = it.ixnenex.kyms.R.color.dark_mode_tint;
        public static final int light_mode_tint = it.ixnenex.kyms.R.color.light_mode_tint;
    }

    public static final class Dimen {
        public static final int btn_size = it.ixnenex.kyms.R.dimen.btn_size;
        public static final int button_elevation = it.ixnenex.kyms.R.dimen.button_elevation;
        public static final int button_press_elevation = it.ixnenex.kyms.R.dimen.button_press_elevation;
        public static final int tab_enter_shadow_size = it.ixnenex.kyms.R.dimen.tab_enter_shadow_size;
        public static final int tab_thumb_size = it.ixnenex.kyms.R.dimen.tab_thumb_size;
        public static final int toolbar_tab_count_text_size_1_digit = it.ixnenex.kyms.R.dimen.toolbar_tab_count_text_size_1_digit;
        public static final int toolbar_tab_count_text_size_2_digit = it.ixnenex.kyms.R.dimen.toolbar_tab_count_text_size_2_digit;
    }

    public static final class Drawables {
        public static final int btn_tabswitcher = it.ixnenex.kyms.R.drawable.btn_tabswitcher;
        public static final int ic_close_tab_24dp = it.ixnenex.kyms.R.drawable.ic_close_tab_24dp;
        public static final int list_divider = it.ixnenex.kyms.R.drawable.list_divider;
        public static final int tab_enter_shadow = it.ixnenex.kyms.R.drawable.tab_enter_shadow;
    }

    public static final class Themes {
        public static final int Theme_AppCompat_Light = it.ixnenex.kyms.R.style.Theme_AppCompat_Light;
    }

    public static final class attrs {
        public static final int selectableItemBackground = it.ixnenex.kyms.R.attr.selectableItemBackground;
        public static final int selectableItemBackgroundBorderless = it.ixnenex.kyms.R.attr.selectableItemBackgroundBorderless;
    }

    public static final class color {
        public static final int dark_mode_tint = it.ixnenex.kyms.R.color.dark_mode_tint;
    }

    public static final class layout {
        public static final int flat_button = it.ixnenex.kyms.R.layout.flat_button;
    }

    public static final class style {
        public static final int TextAppearance_Widget_AppCompat_Toolbar_Title = it.ixnenex.kyms.R.style.TextAppearance_Widget_AppCompat_Toolbar_Title;
    }

    public static final class styleable {
        public static final int[] TintedImage = it.ixnenex.kyms.R.styleable.TintedImage;
        public static final int TintedImage_imgTint = it.ixnenex.kyms.R.styleable.TintedImage_imgTint;
    }
}
