package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;

import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.ImportStatus;
import it.ixnenex.kyms.data.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class MediaImportTest {

	@After
	public void tearDown() {
		resetStatics();
	}

	private static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	@Test
	public void photoImportedFromDeviceIsStoredEncryptedWithScreennail() {
		File photo = writeJpeg("DCIM/Camera/IMG_0001.jpg", 800, 600);
		installMediaStore(photo);
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = createCollection(activity, "Trip");

		importWithFilePicker(activity, false, 0);
		List<MediaItem> files = store().getFiles(collection.collectionId);
		assertEquals(1, files.size());
		assertEquals(ImportStatus.TOIMPORT_SCREENNAIL, files.get(0).state);
		runImports();

		MediaItem item = files.get(0);
		assertEquals(ImportStatus.COMPLETED, item.state);
		assertEquals("IMG_0001", item.name);
		assertEquals(800, item.width);
		assertArrayEquals(readBytes(photo), decryptVaultFile(item, store().getMediaFile(item)));
		assertTrue(store().getScreenNail(item).exists());
		assertTrue(photo.exists());

		Cursor c = store().getDatabase().rawQuery("SELECT status, width FROM files WHERE _id = ?",
				new String[]{String.valueOf(item.id)});
		assertTrue(c.moveToFirst());
		assertEquals(ImportStatus.COMPLETED.getCode(), c.getInt(0));
		assertEquals(800, c.getInt(1));
		c.close();
	}
}
