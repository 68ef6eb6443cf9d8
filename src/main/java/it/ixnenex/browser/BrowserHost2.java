/*
 * Declares what a screen presenter needs from its host: setting and finding views, theme and
 * background resources, its context, and going back.
 */
package it.ixnenex.browser;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;

public interface BrowserHost2 {

  void setContentView(final int resource);

  View getContentView();

  Drawable getBackgroundDrawable();

  int getDialogTheme();

  Context getContext();

  View findView(final int id);

  void navigateBack();

}
