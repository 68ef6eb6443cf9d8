package it.ixnenex.browser;

import android.content.Context;
import android.webkit.WebSettings;

/**
 * The desktop agent is the default one with the device part replaced by a desktop Linux one and
 * the mobile token removed.
 */
public final class UserAgents {
    public static String getDefaultUserAgent(Context context) {
        return WebSettings.getDefaultUserAgent(context);
    }

    public static String getDesktopUserAgent(Context context) {
        return getDefaultUserAgent(context).replaceFirst("\\([^)]*\\)", "(X11; Linux x86_64)")
                .replace(" Mobile", "");
    }
}
