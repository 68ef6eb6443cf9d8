/*
 * Writes a note's text, encrypted with the note's key, to its media file behind a progress dialog,
 * then records the size and passes the task to activity.onEvent.
 */
package it.ixnenex.kyms.task;

import it.ixnenex.kyms.app.Logger;
import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.DocumentItem;
import it.ixnenex.kyms.util.ThreadPools;

public class EncryptNoteTask extends BackgroundDialog<Void> implements TaskOutput {
	
	private DocumentItem note;
	
	private String text;

	@Override
	public void onResult(Void unused) {
		onSaved(unused);
	}
	
	@Override
	public Void doInBackground() {
		return encryptText();
	}
	
	public static EncryptNoteTask create(DocumentItem note, String text) {
		EncryptNoteTask task = new EncryptNoteTask();
		task.autoStart = true;
		task.executor = ThreadPools.DATA_EXECUTOR;
		task.note = note;
		task.text = text;
		return task;
	}
	
	private void logMessage(String message){
		Logger.log(message);
	}
	
	public Void encryptText() {
		// Creates the note's collection directory before writing; mkdirs returns quietly when it
		// already exists.
		CollectionStore.getInstance().getCollectionDir(note.albumId).mkdirs();
		CryptoSession cipher = new CryptoSession();
		
		try {
			// Only the length is logged, never the text itself.
			logMessage("before encryptStringToFile text length " + text.length());
			cipher.encryptStringToFile(note.encryptionKey, text, CollectionStore.getInstance().getMediaFile(note).getAbsolutePath());
			logMessage("after encryptStringToFile");
		} finally {
			// The session is destroyed even when encryption throws.
			cipher.destroy();
		}
		// Reached only if encryption did not throw. The size recorded is the plain text's byte length.
		CollectionStore.getInstance().updateSize(note, text.getBytes(java.nio.charset.StandardCharsets.UTF_8).length);
		
		return null;
	}
	
	public void onSaved(Void v) {
		// activity is set here because onPostExecute calls onResult only while attached.
		activity.onEvent(this);
	}
}
