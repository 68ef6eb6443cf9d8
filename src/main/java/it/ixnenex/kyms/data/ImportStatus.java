package it.ixnenex.kyms.data;

/**
 * Each status is identified by a fixed integer code; fromCode maps a code back to its status, so
 * codes must stay unique.
 */
public enum ImportStatus
{
	PENDING(-1),
	
	/**
	 * this file needs to have screennail and metadata imported
	 */
	TOIMPORT_SCREENNAIL(0),
	
	/**
	 * this file needs to be imported
	 */
	TOIMPORT_FILE(1),

	/**
	 * file imported correctly
	 */
	COMPLETED(2),
	
	/**
	 * file import raised an error
	 */
	ERROR(3),

	/**
	 * file import was cancelled
	 */
	IMPORT_CANCELLED(4);
	
	ImportStatus(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
	
	private final int code;
	
	/**
	 * Only -1 through 4 are accepted; any other code throws IllegalArgumentException.
	 */
	public static ImportStatus fromCode(int code)
	{
		switch (code)
		{
		case -1:
			return PENDING;
		
		case 0:
			return TOIMPORT_SCREENNAIL;
		
		case 1:
			return TOIMPORT_FILE;
		
		case 2:
			return COMPLETED;
		
		case 3:
			return ERROR;
		
		case 4:
			return IMPORT_CANCELLED;
			
		default:
			throw new IllegalArgumentException();
		}
	}
}
