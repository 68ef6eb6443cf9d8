package it.ixnenex.kyms.ui;

import android.content.Context;
import android.view.View;

public class ShareActionProvider extends android.support.v7.widget.ShareActionProvider {
    public ShareActionProvider(Context context) {
        super(context);
    }

    /**
     * The provider keeps the share intent handling but gives the menu item no view.
     */
    @Override
    public View onCreateActionView() {
        // Returning null hides the default action view of the provider.
        return null;
    }
}
