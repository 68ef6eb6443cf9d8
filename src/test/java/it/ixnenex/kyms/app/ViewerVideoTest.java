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

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Random;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.MediaItem;

@RunWith(RobolectricTestRunner.class)
public class ViewerVideoTest {

	@After
	public void tearDown() {
		resetStatics();
	}

	private static HttpURLConnection get(String range) throws IOException {
		// Connect timeout 5 s, read timeout 10 s. The Range header is set only when a range is
		// given.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:53478/").openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (range != null) {
			c.setRequestProperty("Range", range);
		}
		return c;
	}

	private static byte[] body(HttpURLConnection c) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			byte[] buf = new byte[8192];
			// Reads in 8 KiB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) {
				out.write(buf, 0, n);
			}
		}
		return out.toByteArray();
	}

	@Test
	public void playerServesTheDecryptedVideoOnLocalProxyWhileShown() throws IOException {
		File video = new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/clip.mp4");
		video.getParentFile().mkdirs();
		// 300 * 1024 + 17 = 307217 bytes. The seed 7 makes the content the same on every run, and
		// the length is not a multiple of 1024.
		byte[] original = new byte[300 * 1024 + 17];
		new Random(7).nextBytes(original);
		java.nio.file.Files.write(video.toPath(), original);

		final MainActivity activity = setupVault("1234", null, "hint").get();
		CollectionFragment collection = createCollection(activity, "Clips");
		CollectionStore.getInstance().addFiles(collection.collectionId,
				Arrays.asList(MediaItem.createFromFile(collection.collectionId, video, false)));
		runImports();
		if (ShadowDialog.getLatestDialog() != null) {
			ShadowDialog.getLatestDialog().dismiss();
		}
		// Page 1 of the pager holds the video grid, where the photo tests use page 0.
		final GridView grid = (GridView) ((ViewGroup) ((ViewGroup) collection.getContentFrame().findViewById(R.id.pager))
				.getChildAt(1)).getChildAt(0);
		runUntil(() -> grid.getChildCount() > 0, 5000);
		grid.performItemClick(grid.getChildAt(0), 0, grid.getItemIdAtPosition(0));
		waitForTop(activity, CollectionVideoPlayerState.class);

		HttpURLConnection whole = get(null);
		assertEquals(200, whole.getResponseCode());
		assertArrayEquals(original, body(whole));

		// A seek asks for a byte range.
		HttpURLConnection part = get("bytes=100000-199999");
		assertEquals(206, part.getResponseCode());
		assertEquals("bytes 100000-199999/" + original.length, part.getHeaderField("Content-Range"));
		assertArrayEquals(Arrays.copyOfRange(original, 100000, 200000), body(part));

		// Leaving the player stops the proxy.
		activity.onBackPressed();
		runUntil(() -> topScreen(activity) == collection && !collection.isHidden(), 5000);
		// Once the player is gone, nothing listens on the port, so the connection attempt is
		// refused.
		try {
			get(null).getResponseCode();
			fail("proxy still serving");
		} catch (ConnectException expected) {
		}
	}
}
