/*
 * Callbacks for marking an item selected by position and for switching an importing state.
 */
package it.ixnenex.kyms.ui;

public interface ItemImportListener
{
	void setItemSelected( int position, boolean selected );
	void setImporting( boolean isImporting );
}
