/*
 * Drives the app's Wi-Fi transfer screen under Robolectric and checks the HTTP server it runs from
 * the outside, with real requests to the loopback address. Each test calls useLoopbackWifi, sets
 * up a vault with a mixed collection, and opens the server screen through the archive's bottom
 * bar. It then asserts on the gallery pages, thumbnails, resized images, byte ranges, uploads, zip
 * downloads and error answers. tearDown stops any server still held in WebServerState's static
 * field and resets shared statics, so that no server or state carries over into the next test.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.List;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.WebServer;

@RunWith(RobolectricTestRunner.class)
public class SyncWebServerTest {

	/**
	 * Every request targets this address, and the first test asserts that the screen shows exactly
	 * this string, so the screen and the tests agree on host and port.
	 */
	static final String BASE = "http://127.0.0.1:12000";

	@After
	public void tearDown() throws Exception {
		// The server sits in a static field of WebServerState and is read by reflection, hence
		// get(null). Stopping it and clearing the field keeps one test's server from answering the
		// next test's requests.
		Field f = WebServerState.class.getDeclaredField("webServer");
		f.setAccessible(true);
		WebServer server = (WebServer) f.get(null);
		if (server != null) {
			server.stop();
			f.set(null, null);
		}
		// Runs whether or not a server was found, so shared statics are reset after every test.
		resetStatics();
	}

	static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	/**
	 * Taps the archive's bottom bar button showing the given icon.
	 */
	static void tapArchiveButton(MainActivity activity, int icon) {
		// The bar's buttons are matched by the drawable resource they were created from, read
		// through Robolectric's shadow, and the first match is clicked. A screen with no such icon
		// fails the test. The idle gives the archive screen time to lay out its bar first.
		ArchiveFragment archive = openFromHome(activity, R.id.btn_home_archive, ArchiveFragment.class);
		idle(500);
		for (ImageView v : findViews(archive.getDisplayView(), ImageView.class)) {
			if (v.getDrawable() != null && shadowOf(v.getDrawable()).getCreatedFromResId() == icon) {
				v.performClick();
				return;
			}
		}
		throw new AssertionError("no archive button");
	}

	static WebServerState openWebServer(MainActivity activity) {
		tapArchiveButton(activity, R.drawable.ic_action_wifitransfer_white_24dp);
		// Waits up to 5000 ms for the server screen to be on top, then idles so the screen
		// finishes starting before callers read its views or send requests.
		runUntil(() -> topScreen(activity) instanceof WebServerState, 5000);
		idle(500);
		return (WebServerState) topScreen(activity);
	}

	@Test
	public void webServerScreenShowsAddressAndServesUntilLeft() {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = createMixedCollection("Holidays");
		WebServerState screen = openWebServer(activity);

		assertEquals("http://127.0.0.1:12000", ((TextView) activity.findViewById(R.id.txtIP)).getText().toString());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.containerIP).getVisibility());
		// The root page must list the collection by name and link its photo gallery by the
		// folder's id.
		String page = httpText(BASE + "/");
		assertTrue(page, page.contains("Holidays"));
		assertTrue(page.contains("/collection/" + folder.id + "/photos"));

		// Leaving the screen with back is expected to stop the server, so a request to the root
		// should no longer get an answer.
		activity.onBackPressed();
		runUntil(() -> !(topScreen(activity) instanceof WebServerState), 5000);
		try {
			http("GET", BASE + "/", null);
			fail("server still running");
		} catch (AssertionError expected) {
		}
	}

	@Test
	public void browserSeesGalleriesThumbnailsResizedImagesAndMediaRanges() throws Exception {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = createMixedCollection("Holidays");
		List<MediaItem> items = store().getFiles(folder.id);
		// The tests rely on getFiles returning the mixed collection in order: the photo, then the
		// video (clip.mp4), then the note (note.txt holding "a note").
		MediaItem photo = items.get(0), video = items.get(1), note = items.get(2);
		openWebServer(activity);

		assertTrue(httpText(BASE + "/collection/" + folder.id + "/photos").contains("/thumb/" + photo.id));
		assertTrue(httpText(BASE + "/collection/" + folder.id + "/videos").contains("clip.mp4"));
		assertTrue(httpText(BASE + "/collection/" + folder.id + "/docs").contains("note.txt"));

		// Thumbnails are answered as PNG, and the body must decode into a bitmap, not merely be
		// non-empty.
		HttpURLConnection thumb = http("GET", BASE + "/thumb/" + photo.id, null);
		assertEquals(200, thumb.getResponseCode());
		assertEquals("image/png", thumb.getContentType());
		byte[] png = httpBody(thumb);
		assertNotNull(BitmapFactory.decodeByteArray(png, 0, png.length));

		// /imgs scales to the requested width and height and answers as JPEG.
		HttpURLConnection resized = http("GET", BASE + "/imgs/" + photo.id + "?width=32&height=24", null);
		assertEquals(200, resized.getResponseCode());
		assertEquals("image/jpeg", resized.getContentType());
		assertTrue(httpBody(resized).length > 0);

		// video.uri points at the plain source file, so the served bytes are compared with it.
		byte[] plain = readBytes(new java.io.File(video.uri));
		// Ranges are inclusive: bytes=4-9 is 6 bytes, matched by copyOfRange(plain, 4, 10) whose
		// end is exclusive, and the total after the slash is the full plain length.
		HttpURLConnection range = http("GET", BASE + "/media/" + video.id, null, "Range", "bytes=4-9");
		assertEquals(206, range.getResponseCode());
		assertEquals("bytes 4-9/" + plain.length, range.getHeaderField("Content-Range"));
		assertArrayEquals(java.util.Arrays.copyOfRange(plain, 4, 10), httpBody(range));
		HttpURLConnection whole = http("GET", BASE + "/media/" + note.id, null);
		assertEquals("a note", new String(httpBody(whole), "UTF-8"));
	}

	/**
	 * Builds a one-part multipart/form-data body by hand with the boundary BOUNDARY. The part is
	 * named file, carries the given file name, and is followed by the closing delimiter
	 * "--BOUNDARY--". The target collection travels as a query parameter.
	 */
	static HttpURLConnection upload(long collectionId, String fileName, byte[] content) throws Exception {
		java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
		body.write(("--BOUNDARY\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		body.write(content);
		body.write("\r\n--BOUNDARY--\r\n".getBytes("UTF-8"));
		return http("POST", BASE + "/upload?collectionId=" + collectionId, body.toByteArray(),
				"Content-Type", "multipart/form-data; boundary=BOUNDARY");
	}

	@Test
	public void uploadIsImportedEncryptedIntoTheCollectionAndPolledAsNew() throws Exception {
		useLoopbackWifi();
		installMediaStore();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = createMixedCollection("Holidays");
		// The id of the last item before the upload is later passed to the poll endpoints as the
		// cursor.
		long lastId = store().getFiles(folder.id).get(2).id;
		openWebServer(activity);

		HttpURLConnection c = upload(folder.id, "diary.txt", "uploaded words".getBytes("UTF-8"));
		assertEquals(200, c.getResponseCode());
		assertEquals("OK", new String(httpBody(c), "UTF-8"));
		// The new item is only looked for after runImports has run.
		runImports();

		List<MediaItem> items = store().getFiles(folder.id);
		assertEquals(4, items.size());
		MediaItem added = items.get(3);
		// The stored name drops the extension: "diary.txt" becomes "diary".
		assertEquals("diary", added.name);
		assertArrayEquals("uploaded words".getBytes("UTF-8"), decryptVaultFile(added, store().getMediaFile(added)));
		// The webserver_upload staging directory must be empty once the import is done.
		assertEquals(0, new java.io.File(activity.getFilesDir(), "webserver_upload").list().length);

		// Polling with the old lastId returns the new item: lastId advances to the added item's
		// id, and the single entry names diary.txt. /newPhotos with the same cursor lists nothing,
		// because the upload is a document.
		org.json.JSONObject news = new org.json.JSONObject(httpText(BASE + "/newDocuments?collectionId=" + folder.id
				+ "&lastId=" + lastId));
		assertEquals(added.id, news.getLong("lastId"));
		assertEquals(1, news.getJSONArray("newMedia").length());
		assertTrue(news.getJSONArray("newMedia").getString(0).contains("diary.txt"));
		assertEquals(0, new org.json.JSONObject(httpText(BASE + "/newPhotos?collectionId=" + folder.id
				+ "&lastId=" + lastId)).getJSONArray("newMedia").length());
	}

	@Test
	public void chosenItemsDownloadAsOneZipOfPlainFiles() throws Exception {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = createMixedCollection("Holidays");
		List<MediaItem> items = store().getFiles(folder.id);
		MediaItem video = items.get(1), note = items.get(2);
		openWebServer(activity);

		// The media form field carries the chosen ids separated by commas.
		byte[] ids = ("media=" + video.id + "," + note.id).getBytes("UTF-8");
		String form = "application/x-www-form-urlencoded";
		// Before any storage stats are registered, the space check answers OK 0. After registering
		// external storage with 100000 blocks, 50000 free and 50000 available, the same request
		// answers OK 1.
		HttpURLConnection full = http("POST", BASE + "/checkSpace", ids, "Content-Type", form);
		assertEquals(0, new org.json.JSONObject(new String(httpBody(full), "UTF-8")).getInt("OK"));
		org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000);
		HttpURLConnection space = http("POST", BASE + "/checkSpace", ids, "Content-Type", form);
		assertEquals(1, new org.json.JSONObject(new String(httpBody(space), "UTF-8")).getInt("OK"));
		// Zipping is three steps: initZipFile, addMediaToZip once per id, then closeZipFile, which
		// returns the archive as an attachment.
		assertEquals(1, new org.json.JSONObject(httpText(BASE + "/initZipFile")).getInt("OK"));
		// The note is added twice. Its second copy is stored as note_1.txt, so a duplicate does
		// not overwrite the first entry.
		for (long id : new long[] { video.id, note.id, note.id }) {
			assertEquals(1, new org.json.JSONObject(httpText(BASE + "/addMediaToZip?mediaId=" + id)).getInt("OK"));
		}
		HttpURLConnection zip = http("GET", BASE + "/closeZipFile", null);
		assertEquals("attachment; filename=media.zip", zip.getHeaderField("Content-Disposition"));

		// The TreeMap sorts entry names, so the key list compares as a fixed string.
		java.util.Map<String, String> entries = new java.util.TreeMap<String, String>();
		java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(httpBody(zip)));
		for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null;) {
			entries.put(e.getName(), new String(com.google.common.io.ByteStreams.toByteArray(in), "UTF-8"));
		}
		assertEquals("[clip.mp4, note.txt, note_1.txt]", entries.keySet().toString());
		assertEquals("a note", entries.get("note_1.txt"));
		assertEquals(new String(readBytes(new java.io.File(video.uri)), "UTF-8"), entries.get("clip.mp4"));
		// The temporary webserver_download.zip in the cache directory must be gone within 3000 ms
		// after the download.
		runUntil(() -> !new java.io.File(activity.getCacheDir(), "webserver_download.zip").exists(), 3000);
	}

	@Test
	public void failedImageRequestLeavesTheNextOneServed() throws Exception {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		MediaItem photo = store().getFiles(createMixedCollection("Holidays").id).get(0);
		openWebServer(activity);

		// width=0 and height=0 draw a 500. With Connection: close the failed exchange is not
		// reused, so the following 200 shows the server keeps serving after a failed request.
		assertEquals(500, http("GET", BASE + "/imgs/" + photo.id + "?width=0&height=0", null, "Connection", "close").getResponseCode());
		assertEquals(200, http("GET", BASE + "/imgs/" + photo.id + "?width=32&height=24", null).getResponseCode());
	}

	@Test
	public void unsupportedUploadIsDroppedWithoutTraces() throws Exception {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = createMixedCollection("Holidays");
		openWebServer(activity);

		// An unsupported .exe still gets 200, but after drainData the collection keeps its 3 items
		// and no staged file remains.
		assertEquals(200, upload(folder.id, "tool.exe", new byte[] { 1, 2, 3 }).getResponseCode());
		drainData();
		assertEquals(3, store().getFiles(folder.id).size());
		assertEquals(0, new java.io.File(activity.getFilesDir(), "webserver_upload").list().length);

		// An upload whose connection drops midway leaves no plain copy either.
		try (java.net.Socket pc = new java.net.Socket("127.0.0.1", 12000)) {
			// Content-Length claims 5000 bytes but only a few are sent. shutdownOutput then
			// half-closes the socket, so the server reaches end of stream in the middle of the
			// body.
			pc.getOutputStream().write(("POST /upload?collectionId=" + folder.id + " HTTP/1.1\r\nContent-Length: 5000\r\n"
					+ "Content-Type: multipart/form-data; boundary=BOUNDARY\r\n\r\n--BOUNDARY\r\nContent-Disposition: "
					+ "form-data; name=\"file\"; filename=\"diary.txt\"\r\n\r\nhalf of the wor").getBytes("UTF-8"));
			pc.shutdownOutput();
			// The 10 s read timeout makes a server that never answers fail the test instead of
			// hanging it.
			pc.setSoTimeout(10000);
			assertTrue(pc.getInputStream().read() >= 0); // answered once the server saw the end
		}
		drainData();
		assertEquals(3, store().getFiles(folder.id).size());
		assertEquals(0, new java.io.File(activity.getFilesDir(), "webserver_upload").list().length);
	}

	@Test
	public void mediaRangesAndUnknownPathsAreAnsweredByTheRules() throws Exception {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder folder = createMixedCollection("Holidays");
		MediaItem video = store().getFiles(folder.id).get(1);
		openWebServer(activity);
		String media = BASE + "/media/" + video.id;
		byte[] plain = readBytes(new java.io.File(video.uri));
		int n = plain.length;

		// A suffix range asks for the last 5 bytes. For n = 100 the header would be "bytes
		// 95-99/100".
		HttpURLConnection tail = http("GET", media, null, "Range", "bytes=-5");
		assertEquals("bytes " + (n - 5) + "-" + (n - 1) + "/" + n, tail.getHeaderField("Content-Range"));
		assertArrayEquals(java.util.Arrays.copyOfRange(plain, n - 5, n), httpBody(tail));
		// An open-ended range runs from byte 10 to the end of the file.
		HttpURLConnection open = http("GET", media, null, "Range", "bytes=10-");
		assertArrayEquals(java.util.Arrays.copyOfRange(plain, 10, n), httpBody(open));
		// A start equal to n is one past the last byte, so the range cannot be satisfied and gets
		// 416.
		assertEquals(416, http("GET", media, null, "Range", "bytes=" + n + "-").getResponseCode());
		HttpURLConnection whole = http("GET", media, null);
		assertEquals(200, whole.getResponseCode());
		assertEquals(String.valueOf(n), whole.getHeaderField("Content-Length"));

		// The path form /.collections/<folder>/<id>.mp4 is answered with a 302 pointing at
		// /media/<id>.
		HttpURLConnection moved = http("GET", BASE + "/.collections/" + folder.id + "/" + video.id + ".mp4", null);
		assertEquals(302, moved.getResponseCode());
		assertEquals("/media/" + video.id, moved.getHeaderField("Location"));
		// Unknown ids and unknown paths get 404, while static assets such as the stylesheet are
		// served with their content type.
		assertEquals(404, http("GET", BASE + "/media/99999", null).getResponseCode());
		assertEquals(404, http("GET", BASE + "/thumb/99999", null).getResponseCode());
		assertEquals(404, http("GET", BASE + "/nothing.html", null).getResponseCode());
		assertEquals("text/css", http("GET", BASE + "/css/style.css", null).getContentType());
	}
}
