package it.ixnenex.kyms.crypto;

/**
 * Utility methods used by the crypt package.
 *
 */
public final class CryptoUtils {

	/**
	 * Generates a random initialization vector.
	 *
	 * @return a random initialization vector
	 */
	public static native byte[] generateRandomIV();
}
