/*
 * Decrypts a note's stored file into a String on the data executor, keeps it in the public text
 * field and passes the task to activity.onEvent.
 */
package it.ixnenex.kyms.task;

import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DocumentItem;
import it.ixnenex.kyms.util.ThreadPools;

import java.io.File;

public class DecryptNoteTask extends BaseTask<String> implements TaskOutput {
	
	private DocumentItem note;

	public String text;
	
	@Override
	public void onResult(String text) {
		setText(text);
	}

	@Override
	public String doInBackground() {
		return loadText();
	}
	
	public static DecryptNoteTask create(DocumentItem item) {
		DecryptNoteTask task = new DecryptNoteTask();
		task.autoStart = true;
		task.executor = ThreadPools.DATA_EXECUTOR;
		task.note = item;
		return task;
	}
	
	public String loadText() {
		File file = CollectionStore.getInstance().getMediaFile(note);
		if (!file.exists()) {
			// A missing file yields empty text rather than an error.
			return "";
		}
		
		CryptoSession cipher = new CryptoSession();
		try {
			return cipher.decryptFileToString(note.encryptionKey, file.getAbsolutePath());
		} finally {
			// The session is destroyed whether decryption returns or throws.
			cipher.destroy();
		}
	}
	
	public void setText(String text) {
		this.text = text;
		// activity is non-null here because onPostExecute calls onResult only while attached.
		activity.onEvent(this);
	}
	
}
