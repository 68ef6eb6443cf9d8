/*
 * Builds a dialog that shows an optional message above a checkable label, with OK and Cancel
 * buttons that have no listener of their own; callers read the choice through isChecked. The
 * constructor inflates the layout using the dialog style from SettingsManager, wires the toggle,
 * and hides the message view when no message is given. setMessage can later fill the label and
 * show it again.
 */
package it.ixnenex.kyms.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckedTextView;
import android.widget.TextView;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.SettingsManager;

/**
 * Dialog with a message and a Checkbox.
 */
public class CheckMessageDialog extends ThemedDialog
{
	private CharSequence message;
	private TextView messageView;
	private CheckedTextView checkBox;
	
	public CheckMessageDialog( Context context, String message, int checkLabel)
	{
		// A title resource of 0 means no title.
		this( context, 0, message, checkLabel );
	}
	
	public CheckMessageDialog( Context context, int titleResId, String message, int checkLabel)
	{
		super( context );
		// 0 is the no-title value, so the base title is left untouched.
		if( titleResId != 0 )
		{
			this.setTitle( titleResId );
		}
		
		this.message = message;

		// Inflate the layout.
		final LayoutInflater inflater = LayoutInflater.from( new ContextThemeWrapper( context, SettingsManager.getInstance().getDialogStyle()) );
		// Inflated with a null parent, so the view is attached only through setView below.
		View view = inflater.inflate( R.layout.dlg_msg_check, null );
		this.messageView = ( TextView ) view.findViewById( R.id.lbl );
		this.checkBox = ( CheckedTextView ) view.findViewById( R.id.chk );
		// CheckedTextView does not flip its own state when clicked, so this listener toggles it;
		// isChecked reads that state.
		this.checkBox.setOnClickListener( new View.OnClickListener()
		{
			@Override
			public void onClick( View v )
			{
				checkBox.toggle();
			}
		} );
		this.checkBox.setText( checkLabel );
		
		// A null message hides the label completely so it leaves no empty gap; setMessage makes it
		// visible again.
		if( this.message == null )
		{
			this.messageView.setVisibility( View.GONE );
		}
		else
		{
			this.messageView.setText( this.message );
		}
		
		this.setView( view);	
		
		this.setButton( DialogInterface.BUTTON_POSITIVE, context.getText(R.string.OK), (DialogInterface.OnClickListener) null);
		this.setButton( DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.CANCEL), (DialogInterface.OnClickListener) null);
	}
	
	@Override
	protected void onCreate( Bundle savedInstanceState )
	{		
		Window window = getWindow();
        // Keeps the soft keyboard hidden when the dialog window gets focus.
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
        super.onCreate( savedInstanceState );
	}
	
	@Override
	public void onShow( DialogInterface dialog )
	{
		super.onShow( dialog );
	}

	@Override
	public void setMessage( CharSequence message )
	{
		this.message = message;
		// The base constructor runs before messageView is assigned, so this check matters if
		// setMessage is called from there.
		if( messageView != null )
		{
			messageView.setText( this.message );
			// Visibility is forced because the constructor may have hidden the label for a null
			// message.
			messageView.setVisibility( View.VISIBLE );
		}
	}
	
	public boolean isChecked()
	{
		return checkBox.isChecked();
	}
	
}
