package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Arrays;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class SyncMediaProxyTest {

	@After
	public void tearDown() {
		resetStatics();
	}

	@Test
	public void playingVideoIsServedDecryptedWithRangesWhileShown() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = createCollection(activity, "Clips");
		File clip = writeText("Movies/clip.mp4", "0123456789abcdefghij");
		CollectionStore.getInstance().addFiles(collection.collectionId,
				Arrays.asList(MediaItem.createFromFile(collection.collectionId, clip, false)));
		runImports();
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		GridView videos = (GridView) ((ViewGroup) ((ViewGroup) collection.getContentFrame().findViewById(R.id.pager))
				.getChildAt(1)).getChildAt(0);
		runUntil(() -> videos.getChildCount() > 0, 5000);
		videos.performItemClick(videos.getChildAt(0), 0, videos.getItemIdAtPosition(0));
		runUntil(() -> topScreen(activity) instanceof CollectionVideoPlayerState && !topScreen(activity).isHidden(), 5000);

		HttpURLConnection part = http("GET", "http://127.0.0.1:53478/", null, "Range", "bytes=10-14");
		assertEquals(206, part.getResponseCode());
		assertEquals("video/mp4", part.getContentType());
		assertEquals("bytes 10-14/20", part.getHeaderField("Content-Range"));
		assertEquals("abcde", new String(httpBody(part), "UTF-8"));
		assertEquals("0123456789abcdefghij", new String(httpBody(http("GET", "http://127.0.0.1:53478/", null)), "UTF-8"));

		activity.onBackPressed();
		runUntil(() -> topScreen(activity) == collection, 5000);
		try {
			http("GET", "http://127.0.0.1:53478/", null);
			fail("proxy still running");
		} catch (AssertionError expected) {
		}
	}
}
