/*
 * Robolectric tests of the vault crypto layer: key wrapping in SettingsManager, file and string
 * encryption through CryptoSession, streaming decryption through DecryptInputStream, locking and
 * unlocking through CollectionStore, and a stored status read back through MainActivity. Most
 * tests first build a vault with setupVault, then create a CryptoSession and destroy it when done.
 * A session's decrypt calls stop working after SettingsManager.clearKey and work again after a
 * successful unlock. Each decrypt call is given the same IV that was used to encrypt that file.
 */
package it.ixnenex.kyms.app;

import static it.ixnenex.kyms.TestSupport.*;
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import it.ixnenex.kyms.crypto.CryptoSession;
import it.ixnenex.kyms.crypto.CryptoUtils;
import it.ixnenex.kyms.crypto.DecryptInputStream;
import it.ixnenex.kyms.data.CollectionStore;
import it.ixnenex.kyms.data.SettingsManager;

@RunWith(RobolectricTestRunner.class)
public class CryptoNativeTest {

	@After
	public void tearDown() {
		resetStatics();
	}

	/**
	 * Random is seeded with the length, so a given size always yields the same bytes, for example
	 * every run of randomBytes(70000) writes identical content.
	 */
	private static byte[] randomBytes(int n) {
		byte[] b = new byte[n];
		new Random(n).nextBytes(b);
		return b;
	}

	@Test
	public void passwordChangeRewrapsTheKeyAndKeepsTheDatabasePassphrase() {
		setupVault("1234", "secret1", "hint");
		// authenticate returns the database passphrase for the right password. Once a password is
		// set, the PIN gets null.
		String passphrase = authenticate("secret1");
		assertNotNull(passphrase);
		assertNull(authenticate("1234"));

		// After the change, the old password gets null and the new one gets the same passphrase as
		// before.
		SettingsManager.getInstance().changePassword("secret2", "hint two");
		assertNull(authenticate("secret1"));
		assertEquals(passphrase, authenticate("secret2"));
	}

	@Test
	public void fileEncryptsAndDecryptsBackThroughSessionAndStream() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		byte[] iv = CryptoUtils.generateRandomIV();
		byte[] plain = randomBytes(300001);
		File source = new File(activity.getCacheDir(), "photo.jpg");
		File vault = new File(activity.getFilesDir(), "vaultfile");
		File export = new File(activity.getCacheDir(), "export.jpg");
		Files.write(source.toPath(), plain);

		CryptoSession session = new CryptoSession();
		List<Integer> progress = new ArrayList<>();
		// The listener receives percentages, and the last one reported by a finished encryption is
		// 100.
		session.setProgressListener(progress::add);
		assertTrue(session.encryptFile(iv, source.getPath(), vault.getPath()));
		assertEquals(Integer.valueOf(100), progress.get(progress.size() - 1));
		byte[] stored = Files.readAllBytes(vault.toPath());
		// The stored file may be longer than the plain data. Its last plain.length bytes must
		// still differ from the plain bytes, so the content is not stored in clear at the tail.
		assertTrue(stored.length >= plain.length);
		assertFalse(Arrays.equals(Arrays.copyOfRange(stored, stored.length - plain.length, stored.length), plain));

		assertTrue(session.decryptFile(iv, vault.getPath(), export.getPath()));
		assertArrayEquals(plain, Files.readAllBytes(export.toPath()));
		// Screennail path: the buffer is sized by the encrypted file, the real size comes after.
		byte[] buffer = new byte[(int) vault.length()];
		assertTrue(session.decryptFileToBytes(iv, vault.getPath(), buffer));
		assertEquals(plain.length, session.getDecryptedSize());
		assertArrayEquals(plain, Arrays.copyOf(buffer, plain.length));
		session.destroy();

		// The stream needs only the IV and the path, with no session.
		DecryptInputStream in = new DecryptInputStream(iv, vault.getPath());
		assertEquals(200000, in.skip(200000));
		// read returns 0 to 255, so the expected signed byte is masked with 0xff.
		assertEquals(plain[200000] & 0xff, in.read());
		// reset goes back to the first byte, since the full read that follows must equal the whole
		// plain data.
		in.reset();
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		byte[] chunk = new byte[10000];
		int n;
		// With 10000-byte chunks, 300001 bytes come as 30 full reads and one read of 1 byte, then
		// -1. A zero-length read would fail the loop's check.
		while ((n = in.read(chunk, 0, chunk.length)) >= 0) {
			assertTrue(n > 0);
			all.write(chunk, 0, n);
		}
		assertArrayEquals(plain, all.toByteArray());
		assertEquals(-1, in.read());
		in.close();
	}

	@Test
	public void cancelFromAnotherThreadStopsTheCallAndTheSessionStaysUsable() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		byte[] iv = CryptoUtils.generateRandomIV();
		File big = new File(activity.getCacheDir(), "big.mp4");
		File out = new File(activity.getFilesDir(), "big.enc");
		// 8 << 20 is 8,388,608 zero bytes.
		Files.write(big.toPath(), new byte[8 << 20]);

		final CryptoSession session = new CryptoSession();
		final CountDownLatch running = new CountDownLatch(1);
		final CountDownLatch cancelled = new CountDownLatch(1);
		// The listener runs on the worker thread. At the first percentage above 0 it signals
		// running and then blocks until the test has called cancel, so the cancel lands while
		// encryptFile is midway. After running reaches zero, later callbacks pass straight
		// through.
		session.setProgressListener(percent -> {
			if (percent > 0 && running.getCount() > 0) {
				running.countDown();
				try {
					cancelled.await(5, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		});
		final AtomicReference<Boolean> result = new AtomicReference<>();
		// The AtomicReference carries the worker's boolean to the test thread after join.
		Thread worker = new Thread(() -> result.set(session.encryptFile(iv, big.getPath(), out.getPath())));
		worker.start();
		assertTrue(running.await(5, TimeUnit.SECONDS));
		// cancel is called before the listener is released, and encryptFile then returns false.
		session.cancel();
		cancelled.countDown();
		worker.join(5000);
		assertEquals(Boolean.FALSE, result.get());

		// The same session imports the next item, with progress.
		byte[] plain = randomBytes(70000);
		Files.write(big.toPath(), plain);
		List<Integer> progress = new ArrayList<>();
		// The cancelled session is reused with a new listener, and its next encryption completes.
		session.setProgressListener(progress::add);
		assertTrue(session.encryptFile(iv, big.getPath(), out.getPath()));
		assertTrue(progress.contains(100));
		byte[] buffer = new byte[(int) out.length()];
		assertTrue(session.decryptFileToBytes(iv, out.getPath(), buffer));
		// The buffer is sized by the encrypted file, so it is cut to the 70000 bytes given by
		// getDecryptedSize.
		assertArrayEquals(plain, Arrays.copyOf(buffer, session.getDecryptedSize()));
		session.destroy();
	}

	@Test
	public void wrongPasswordBadKeyFileAndClearedKeyAreRefused() throws Exception {
		MainActivity activity = setupVault("1234", null, "hint").get();
		byte[] iv = CryptoUtils.generateRandomIV();
		File vault = new File(activity.getFilesDir(), "note");
		CryptoSession session = new CryptoSession();
		// The note mixes Latin and non-Latin characters, so decryptFileToString must return it
		// exactly.
		session.encryptStringToFile(iv, "caff\u00e8 \u2615 note", vault.getPath());

		// Idle close forgets the key: nothing decrypts until the right code is entered again.
		SettingsManager.getInstance().clearKey();
		// With the key cleared, decryptFile returns false and the stream's read returns -1 instead
		// of throwing.
		assertFalse(session.decryptFile(iv, vault.getPath(), new File(activity.getCacheDir(), "x").getPath()));
		assertEquals(-1, new DecryptInputStream(iv, vault.getPath()).read(new byte[8], 0, 8));
		// A wrong code reports onLocked and the right one reports onUnlocked. After that, the
		// session created before clearKey decrypts the note again.
		assertEquals("locked", unlock("4321"));
		assertEquals("unlocked", unlock("1234"));
		assertEquals("caff\u00e8 \u2615 note", session.decryptFileToString(iv, vault.getPath()));
		session.destroy();

		File keyFile = new File(activity.getFilesDir(), "kyms.key");
		// A three-byte key file in place of kyms.key makes even the correct PIN end in
		// onUnlockFailed.
		Files.write(keyFile.toPath(), new byte[] { 1, 2, 3 });
		assertEquals("failed", unlock("1234"));
	}

	@Test
	public void licenceStatusStartsUnpaidAndReadsBackWhatIsStored() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// A new activity starts with gas 1 and gbs 0. After sas(0), a second activity reads gas 0,
		// so the value outlives the activity.
		assertEquals(1, activity.gas());
		assertEquals(0, activity.gbs());

		activity.sas(0);
		MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(0, next.gas());
		assertEquals(0, next.gbs());
	}

	/**
	 * The checked InvalidKeyException becomes an AssertionError. A wrong password returns null
	 * rather than throwing.
	 */
	private static String authenticate(String password) {
		try {
			return SettingsManager.getInstance().authenticate(password);
		} catch (InvalidKeyException e) {
			throw new AssertionError(e);
		}
	}

	/** CollectionStore.unlock as the lock screen runs it; returns which callback came. */
	private static String unlock(String code) {
		// The listener may be called off the test thread, so the outcome goes through an
		// AtomicReference that runUntil polls for up to 5 s.
		final AtomicReference<String> outcome = new AtomicReference<>();
		CollectionStore.getInstance().unlock(code, new CollectionStore.UnlockListener() {
			@Override
			public void onUnlocked() {
				outcome.set("unlocked");
			}

			@Override
			public void onUnlockFailed(InvalidKeyException e) {
				outcome.set("failed");
			}

			@Override
			public void onLocked() {
				outcome.set("locked");
			}
		});
		runUntil(() -> outcome.get() != null, 5000);
		return outcome.get();
	}
}
