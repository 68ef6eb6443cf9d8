/*
 * A plain message dialog with a single OK button. Each constructor resolves either resources or
 * text and skips the title, message or icon when it gets 0 or null. The shorter forms delegate to
 * the two four-argument constructors, and both of those add OK with a null listener.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.DialogInterface;

import it.ixnenex.kyms.R;

public class SimpleDialog extends ThemedDialog implements DialogInterface.OnShowListener {

    /**
     * Message only: titleRes 0 means no title and no icon.
     */
    public SimpleDialog(final Context context, final int messageRes) {
        this(context, 0, messageRes);
    }

    /**
     * Title and message as text, without an icon.
     */
    public SimpleDialog(final Context context, final CharSequence title, final CharSequence message) {
        this(context, title, message, 0);
    }

    public SimpleDialog(final Context context, final int titleRes, final int messageRes) {
        this(context, titleRes, messageRes, 0);
    }

    /**
     * A null title skips setTitle, so only the message is shown.
     */
    public SimpleDialog(final Context context, final CharSequence message) {
        this(context, null, message, 0);
    }

    /**
     * An iconRes of 0 means no icon.
     */
    public SimpleDialog(final Context context, final CharSequence title, final CharSequence message, final int iconRes) {
        super(context);

        if (title != null)
            setTitle(title);

        if (message != null)
            setMessage(message);

        if (iconRes != 0)
            setIcon(iconRes);

        // The OK button gets a null listener, so pressing it does nothing beyond the dialog's
        // default handling.
        setButton(BUTTON_POSITIVE, context.getText(R.string.OK), (DialogInterface.OnClickListener) null);
    }

    public SimpleDialog(final Context context, final int titleRes, final int messageRes, final int iconRes) {
        super(context);

        if (titleRes != 0)
            setTitle(titleRes);

        // The message resource is resolved with getText, so styled text keeps its spans.
        if (messageRes != 0)
            setMessage(context.getText(messageRes));

        if (iconRes != 0)
            setIcon(iconRes);

        setButton(BUTTON_POSITIVE, context.getText(R.string.OK), (DialogInterface.OnClickListener) null);
    }

}
