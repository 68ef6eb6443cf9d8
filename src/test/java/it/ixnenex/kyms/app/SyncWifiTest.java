/*
 * Checks device discovery over mDNS and syncing a collection from another device, both over
 * loopback. One test advertises two _http._tcp services with JmDNS and expects the device list to
 * show them sorted by name. The other starts a second WebServer in the same process as the peer,
 * picks it from the device list, picks its collection, and checks the encrypted copies that
 * arrive. tearDown stops whichever of the peer and the advertiser a test created, then resets
 * statics.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

import it.ixnenex.kyms.R;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.Folder;
import it.ixnenex.kyms.data.MediaItem;
import it.ixnenex.kyms.data.WebServer;

@RunWith(RobolectricTestRunner.class)
public class SyncWifiTest {

	/**
	 * Set only by the sync test. It plays the other device, serving this vault's own collection.
	 */
	private WebServer peer;
	private JmDNS advertiser;

	@After
	public void tearDown() throws Exception {
		if (peer != null) {
			peer.stop();
		}
		if (advertiser != null) {
			advertiser.close();
		}
		resetStatics();
	}

	static CollectionStore store() {
		return CollectionStore.getInstance();
	}

	/**
	 * Discovery and fetching fill the list asynchronously, so this waits up to 20 s for it to be
	 * visible with at least one row. The list is then looked up again, because the lambda's local
	 * variable is not visible outside the lambda.
	 */
	static ListView shownList(MainActivity activity, int id) {
		runUntil(() -> {
			ListView list = (ListView) topScreen(activity).getDisplayView().findViewById(id);
			return list != null && list.getVisibility() == View.VISIBLE && list.getChildCount() > 0;
		}, 20000);
		return (ListView) topScreen(activity).getDisplayView().findViewById(id);
	}

	/**
	 * getChildAt takes an index relative to the first visible row. For position 2 with first
	 * visible 0, that is child 2.
	 */
	static void tapRow(ListView list, int position) {
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position,
				list.getItemIdAtPosition(position));
	}

	/**
	 * The device list's items are JmDNS ServiceInfo objects, read by their service names.
	 */
	static List<String> serviceNames(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			names.add(((ServiceInfo) list.getItemAtPosition(i)).getName());
		}
		return names;
	}

	@Test
	public void discoveryListsServicesAdvertisedOnLoopbackByName() throws Exception {
		useLoopbackWifi();
		MainActivity activity = setupVault("1234", null, "hint").get();
		advertiser = JmDNS.create(InetAddress.getByName("127.0.0.1"), "peer");
		advertiser.registerService(ServiceInfo.create("_http._tcp.local.", "Zed laptop", 12000, ""));
		advertiser.registerService(ServiceInfo.create("_http._tcp.local.", "Alpha phone", 12000, ""));

		SyncWebServerTest.tapArchiveButton(activity, R.drawable.ic_action_syncdevices_white_24dp);
		runUntil(() -> topScreen(activity) instanceof WifiSyncState, 5000);
		ListView list = shownList(activity, R.id.lvw_devices);
		runUntil(() -> list.getCount() == 2, 20000);
		assertEquals("[Alpha phone, Zed laptop]", serviceNames(list).toString());
		// The progress indicator is hidden once devices are listed.
		assertEquals(View.GONE, topScreen(activity).getDisplayView().findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void syncFromAnotherDeviceImportsNewItemsEncryptedAndSkipsKnownOnes() throws Exception {
		useLoopbackWifi();
		installMediaStore();
		MainActivity activity = setupVault("1234", null, "hint").get();
		Folder remote = createMixedCollection("Holidays");
		// Copied before the sync, so the originals stay fixed while the store gains local copies.
		List<MediaItem> remoteItems = new ArrayList<MediaItem>(store().getFiles(remote.id));
		peer = new WebServer(activity);
		peer.start();

		SyncWebServerTest.tapArchiveButton(activity, R.drawable.ic_action_syncdevices_white_24dp);
		ListView devices = shownList(activity, R.id.lvw_devices);
		// The running peer advertises itself under a name starting with "KYMS (Android", and it is
		// the first row.
		assertTrue(serviceNames(devices).get(0).startsWith("KYMS (Android"));
		tapRow(devices, 0);
		runUntil(() -> topScreen(activity) instanceof WiFiSyncCollectionChooserState, 5000);
		ListView collections = shownList(activity, R.id.lvw_collections);
		assertEquals("Holidays", ((JSONObject) collections.getItemAtPosition(0)).getString("name"));

		tapRow(collections, 0);
		// Syncing moves the chooser to State2 and back to the chooser when it finishes. Waiting
		// for both steps ensures the sync has run and completed.
		runUntil(() -> topScreen(activity) instanceof WiFiSyncCollectionChooserState2, 5000);
		runUntil(() -> topScreen(activity) instanceof WiFiSyncCollectionChooserState, 20000);
		runImports();

		// Synced collections and items keep the remote uuid in upper case, so lookups use
		// toUpperCase.
		Folder local = store().findCollectionByUuid(remote.uuid.toUpperCase());
		assertNotNull(local);
		assertEquals("Holidays", local.name);
		assertEquals(3, store().getFiles(local.id).size());
		for (MediaItem original : remoteItems) {
			MediaItem copy = store().findFileByUuid(original.uuid.toUpperCase());
			assertEquals(local.id, copy.albumId);
			assertArrayEquals(readBytes(new java.io.File(original.uri)), decryptVaultFile(copy, store().getMediaFile(copy)));
		}
		// The wifisync_downloads staging directory must be empty after the import.
		assertEquals(0, new java.io.File(activity.getFilesDir(), "wifisync_downloads").list().length);

		// The same collection again: everything is known, nothing is fetched.
		tapRow(collections, 0);
		runUntil(() -> topScreen(activity) instanceof WiFiSyncCollectionChooserState2, 5000);
		runUntil(() -> topScreen(activity) instanceof WiFiSyncCollectionChooserState, 20000);
		drainData();
		assertEquals(3, store().getFiles(local.id).size());
		// Two collections: the original and its synced copy. The second sync creates no third.
		assertEquals(2, store().getCollections().size());
	}
}
