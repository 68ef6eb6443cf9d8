package it.ixnenex.kyms.ui;

/**
 * Defines the listener that's fired by the GridColumnFitter whenever a column
 * fitting operation has happened, used to notify the adapter that it must
 * change the computed column size
 */
public interface ColumnCountListener {

	/**
	 * Called to set the computed column width on the adapter
	 * 
	 * @param count the column width
	 */
	void setColumnCount(int count);
}
