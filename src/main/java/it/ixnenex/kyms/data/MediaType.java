/*
 * Lists the three media kinds with stable integer codes; fromCode maps a code back and throws
 * IllegalArgumentException on unknown codes.
 */
package it.ixnenex.kyms.data;

public enum MediaType
{
	IMAGE(0),
	VIDEO(1),
	DOCUMENT(2);
	
	MediaType(int code)
	{
		this.code = code;
	}
	
	public int getCode()
	{
		return code;
	}
	
	private final int code;
	
	public static MediaType fromCode(int code)
	{
		switch (code)
		{
		case 0:
			return IMAGE;
		
		case 1:
			return VIDEO;
		
		case 2:
			return DOCUMENT;
			
		default:
			throw new IllegalArgumentException();
		}
	}
}
