/*
 * An AlertDialog themed with the style SettingsManager supplies, with its icon cleared. It
 * registers itself as its own show listener, so once shown the built-in message view gets a Roboto
 * typeface. It also adds helpers that set buttons from string resources.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.devspark.robototextview.RobotoTypefaces;

import it.ixnenex.kyms.data.SettingsManager;

public class ThemedDialog extends AlertDialog implements DialogInterface.OnShowListener
{
    protected ThemedDialog(Context context) {
        super(context, SettingsManager.getInstance().getDialogStyle());
        setIcon(0);
        setOnShowListener(this);
    }

    @Override
    public void onShow(DialogInterface dialog) {
        // The message view is looked up at show time, after the content is installed. A dialog
        // without one is left unchanged.
        Typeface typeface = RobotoTypefaces.obtainTypeface(getContext(), 4);
        TextView messageView = (TextView) findViewById(android.R.id.message);
        if (messageView != null) {
            RobotoTypefaces.setUpTypeface(messageView, typeface);
        }
    }

    public void setPositiveButton(int resId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getText(resId), listener);
    }

    public void setNegativeButton(int resId, DialogInterface.OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getText(resId), listener);
    }
}
