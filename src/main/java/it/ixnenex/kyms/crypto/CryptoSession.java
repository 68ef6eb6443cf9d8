package it.ixnenex.kyms.crypto;

/**
 * Provides a native crypt session.  You must call constructor before using
 * this class and you must call destroy() to free up the allocated memory
 * before release of final reference.
 * <p>
 * Common usage is:
 * <pre>
 *   CryptoSession session = new CryptoSession();
 *   session.encryptFile(key, inFile, outFile);
 *   session.decryptFile(key, outFile, inFile);
 *   session.destroy();    // required
 * </pre>
 *
 */
public class CryptoSession {
    /**
     * Receives percentDone values reported from native code. It is not called after cancel until
     * the next crypt call.
     */
    public interface ProgressListener {
        void onProgress(int percentDone);
    }

	/**
	 * Native object address from nativeConstructor. It is passed to every native call and must not
	 * be used after destroy.
	 */
	private long handle;
	/**
	 * cryptLock is held for the whole of each crypt call. destroyLock orders destroy against
	 * cancel.
	 */
	private final Object destroyLock = new Object();
	private final Object cryptLock = new Object();
	private boolean destroyed;
	private boolean cancelled;
	private ProgressListener progressListener;
    private int mDecryptedSize;

    /**
	 * Constructs a new crypt session.  You must call destroy() to free up the
	 * allocated memory before releasing the last reference.
	 */
	public CryptoSession() {
		handle = nativeConstructor();
	}

	/**
	 * Destroys this crypt session and frees the allocated memory.  You must
	 * call this method before discarding the last reference.
	 */
	public void destroy() {
		// The lock order is destroyLock, then cryptLock. Holding destroyLock keeps cancel from
		// reaching the native object while it is freed, and taking cryptLock waits for any running
		// crypt call. The destroyed flag makes repeat calls do nothing.
		synchronized (destroyLock) {
			synchronized (cryptLock) {
				if (!destroyed) {
					nativeDestructor(handle);
					destroyed = true;
				}
			}
		}
	}

	/**
	 * Set progress listener.  Listen for progress updates.
	 * @param listener Call listener on progress updates.
	 */
	public void setProgressListener(ProgressListener listener) {
		// The field is read on the native callback path without synchronization, so set it before
		// starting a crypt call.
		this.progressListener = listener;
	}

	/**
	 * Cancels crypt operations in progress.  This allows potentially long
	 * operations to terminate early.  The next crypt call clears the cancel.
	 * This method is thread safe.
	 */
	public void cancel() {
		// Only destroyLock is taken, not cryptLock, so cancel can reach the native object while
		// another thread is inside a crypt call.
		synchronized (destroyLock) {
			// Set before the native cancel so progress reports stop at once.
			cancelled = true;

			if (!destroyed) {
				nativeCancel(handle);
			}
		}
	}

    /**
     * Size of decrypted file or 0
     * @return size of decrypted file or 0
     */
    public int getDecryptedSize() {
        return mDecryptedSize;
    }

	/**
	 * Encrypts an input file to an output file.
	 *
	 * @param key the key
	 * @param inFile input file (usually the source file)
	 * @param outFile output file (usually the destination)
	 * @return true on success
	 */
	public boolean encryptFile(byte[] key, String inFile, String outFile) {
		synchronized (cryptLock) {
			cancelled = false;
			// After destroy this returns false without touching the freed handle.
			return !destroyed && nativeCryptFile(handle, key, inFile, outFile, true);
		}
	}

	/**
	 * Decrypts an input file to an output file.
	 *
	 * @param key the key
	 * @param inFile input file (usually the source file)
	 * @param outFile output file (usually the destination)
	 * @return true on success
	 */
	public boolean decryptFile(byte[] key, String inFile, String outFile) {
		synchronized (cryptLock) {
			cancelled = false;
			return !destroyed && nativeCryptFile(handle, key, inFile, outFile, false);
		}
	}

	/**
     * Encrypts bytes to an output file.
     *
     * @param key key
     * @param inBuffer input buffer
     * @param n length of input buffer
     * @param outFile output file (usually destination)
     *
     * @return true on success
     */
    public boolean encryptBytesToFile(byte[] key, byte[] inBuffer, long n, String outFile) {
        synchronized (cryptLock) {
            return !destroyed && nativeEncryptBytesToFile(handle, key, inBuffer, n, outFile);
        }
    }

    /**
     * Decrypts bytes from source file to memory.  You must preallocate memory
     * to store decrypted bytes.
     *
     * @param key key
     * @param inFile input file (usually source file)
     * @param outBuffer output buffer (preallocate with enough memory)
     * @return boolean true on success
     */
    public boolean decryptFileToBytes(byte[] key, String inFile, byte[] outBuffer) {
        synchronized (cryptLock) {
            return !destroyed && nativeDecryptFileToBytes(handle, key, inFile, outBuffer);
        }
    }

    /**
     * Decrypts source file to a string.
     *
     * @param key key
     * @param inFile input file (usually source file)
     * @return String object
     */
    public String decryptFileToString(byte[] key, String inFile) {
        synchronized (cryptLock) {
            return destroyed ? null : nativeDecryptFileToString(handle, key, inFile);
        }
    }

    /**
     * Encrypts a string to output file.
     *
     * @param key key
     * @param str String object
     * @param outFile output file (usually destination)
     */
    public void encryptStringToFile(byte[] key, String str, String outFile) {
        synchronized (cryptLock) {
            if (!destroyed) {
                nativeEncryptStringToFile(handle, key, str, outFile);
            }
        }
    }

    /**
	 * Called back on progress update.
	 * @param percentDone progress value
	 */
	private void reportProgressNative(int percentDone) {
		// Invoked from native code while a crypt call runs. Reports are dropped after cancel or
		// when no listener is set.
		if (!cancelled && progressListener != null) {
			progressListener.onProgress(percentDone);
		}
	}

	/**
	 * Constructs the native portion of the crypt session.
	 * @return The native object's handle in memory.
	 */
	private native long nativeConstructor();

	/**
	 * Frees up memory allocated at constructor time.
	 * @param handle the native object's handle in memory
	 */
	private native void nativeDestructor(long handle);

	/**
	 * Cancels crypt operations in progress.  This allows potentially long
	 * operations to terminate early.
	 * @param handle the native object's handle in memory
	 */
	private native void nativeCancel(long handle);

	/**
	 * Does the heavy lifting to encrypt or decrypt an input file to
	 * an output file.
	 *
	 * @param handle     the native object's handle in memory
	 * @param key        the key
	 * @param inFile     input file (usually the source file)
	 * @param outFile    output file (usually the destination)
	 * @param encrypt 'true' to encrypt, 'false' to decrypt
	 * @return true on success
	 */
	private native boolean nativeCryptFile(long handle, byte[] key,
									final String inFile,
									final String outFile,
									boolean encrypt);

    /**
     * Encrypts bytes to an output file.
     *
     * @param handle native object's handle in memory
     * @param key key
     * @param inBuffer input buffer
     * @param n length of input buffer
     * @param outFile output file (usually destination)
     *
     * @return true on success
     */
    private native boolean nativeEncryptBytesToFile(long handle, byte[] key, byte[] inBuffer, long n, String outFile);

    /**
     * Decrypts bytes from source file to memory.  You must preallocate memory
     * to store decrypted bytes.
     *
     * @param handle native object's handle in memory
     * @param key key
     * @param inFile input file (usually source file)
     * @param outBuffer output buffer (preallocate with enough memory)
     * @return boolean true on success
     */
    private native boolean nativeDecryptFileToBytes(long handle, byte[] key, String inFile, byte [] outBuffer);

    /**
     * Decrypts source file to a string.
     *
     * @param handle native object's handle in memory
     * @param key key
     * @param inFile input file (usually source file)
     * @return String object
     */
    private native String nativeDecryptFileToString(long handle, byte[] key, String inFile);

    /**
     * Encrypts a string to output file.
     *
     * @param handle the native object's handle in memory
     * @param key    the key
     * @param str    String object
     * @param outFile output file (usually destination)
     */
    private native void nativeEncryptStringToFile(long handle, byte[] key, String str, String outFile);



}
