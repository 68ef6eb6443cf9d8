/*
 * Runs imports of queued media items on a fixed number of ImportTask slots. Each start command
 * schedules processTasks on DATA_EXECUTOR. processTasks records what each slot holds, asks
 * CollectionStore for pending items, and hands them to idle tasks on IMPORT_EXECUTOR. When nothing
 * is pending or running, it stops itself and releases the tasks, the wake lock and the static
 * instance. The static instance lets the static progress and cancel calls reach a running service;
 * otherwise they return 0 or do nothing.
 */
package it.ixnenex.kyms.data;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;

import static it.ixnenex.kyms.util.ThreadPools.DATA_EXECUTOR;
import static it.ixnenex.kyms.util.ThreadPools.IMPORT_EXECUTOR;
import static it.ixnenex.kyms.util.ThreadPools.IMPORT_POOL_SIZE;

public class ImportService extends Service implements Runnable {
	private int startId;
	/**
	 * Parallel arrays indexed by slot. taskFiles tells fillImportQueue which item each slot
	 * already holds, and pendingFiles receives the items to start.
	 */
	private final ImportTask[] tasks = new ImportTask[IMPORT_POOL_SIZE];
	private final MediaItem[] pendingFiles = new MediaItem[IMPORT_POOL_SIZE];
	private final MediaItem[] taskFiles = new MediaItem[IMPORT_POOL_SIZE];
	private static volatile PowerManager.WakeLock wakeLock = null;
	private static volatile ImportService instance;

	public static void start(Context context) {
		context = context.getApplicationContext();
		acquireWakeLock(context);
		context.startService(new Intent(context, ImportService.class));
	}

	@Override
	public void onCreate() {
		instance = this;
	}

	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		// Acquiring here too covers starts that did not go through start(); it does nothing when
		// the lock is already held.
		acquireWakeLock(this);
		// Only the latest id is kept, so stopSelfResult below stops the service only if no newer
		// start arrived since.
		this.startId = startId;
		DATA_EXECUTOR.execute(this);
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		instance = null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void run() {
		processTasks();
	}

	private synchronized void processTasks() {
		for (int i = 0; i < IMPORT_POOL_SIZE; i++) {
			// An empty slot, on the first pass or after releaseTasks, gets a fresh task that holds
			// no item.
			if (tasks[i] == null) {
				tasks[i] = new ImportTask();
				taskFiles[i] = null;
			} else {
				taskFiles[i] = tasks[i].getItem();
			}
		}

		int n = CollectionStore.getInstance().fillImportQueue(pendingFiles, taskFiles);
		boolean noWork = n == 0;
		int j = 0;
		for (int task = 0; task < IMPORT_POOL_SIZE; task++) {
			ImportTask importTask = tasks[task];
			// Idle tasks take the next non-null pending item in order, e.g. with n = 2 and slots 0
			// and 2 idle, slot 0 gets pendingFiles[0] and slot 2 gets pendingFiles[1]. Any busy
			// slot clears noWork.
			if (importTask.getState() == 2) { // idle task
				if (n > 0 && j < n) {
					MediaItem kFile = pendingFiles[j];
					if (kFile != null) {
						j++;
						importTask.prepare(kFile);
						IMPORT_EXECUTOR.execute(importTask);
					}
				}
			} else noWork = false;
		}
		// Stopping needs n == 0 and every slot idle. stopSelfResult fails when a newer start id
		// arrived, and the pass queued by that start repeats this check.
		if (noWork && stopSelfResult(startId)) {
			releaseTasks();

			releaseWakeLock(this);

			// Cleared here so static callers stop reaching this instance even before onDestroy
			// runs.
			instance = null;
			CollectionStore.getInstance().resetIdleTimer();
		}
	}

	public static synchronized boolean isRunning() {
		return instance != null;
	}

	private void releaseTasks() {
		for (int i = 0; i < IMPORT_POOL_SIZE; i++) {
			ImportTask task = tasks[i];
			task.stopCrypto();
			tasks[i] = null;
		}
	}


	private static synchronized PowerManager.WakeLock getWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ImportService");
			wakeLock.setReferenceCounted(false);
		}
		return wakeLock;
	}

	private static void acquireWakeLock(Context context) {
		PowerManager.WakeLock wl = getWakeLock(context.getApplicationContext());
		if (!wl.isHeld()) {
			wl.acquire();
		}
	}

	private static void releaseWakeLock(Context context) {
		PowerManager.WakeLock wl = getWakeLock(context.getApplicationContext());
		if (wl.isHeld()) {
			wl.release();
		}
	}

	/**
	 * Returns 0 when no slot holds an item with this id.
	 */
	private synchronized int getTaskProgress(long objectId) {
		int p = 0;
		for (int i = 0; i < IMPORT_POOL_SIZE; i++) {
			ImportTask task = tasks[i];
			if (task != null && task.getState() >= 1) { // task holds an item
				MediaItem item = task.getItem();
				if (item != null && item.id == objectId) {
					p = task.getProgress();
					break;
				}
			}
		}
		return p;
	}

	private synchronized void cancelTaskById(long objectId) {
		for (int i = 0; i < IMPORT_POOL_SIZE; i++) {
			ImportTask task = tasks[i];
			MediaItem item = task != null ? task.getItem() : null;
			if (item != null && item.id == objectId) {
				// Scanning continues after a match, so every slot holding the id is cancelled. The
				// service lock is held while waiting, so processTasks cannot reassign slots
				// meanwhile.
				task.cancelAndWait();
			}
		}
	}

	private synchronized void cancelTaskByParent(long parentId) {
		for (int i = 0; i < IMPORT_POOL_SIZE; i++) {
			ImportTask task = tasks[i];
			MediaItem item = task != null ? task.getItem() : null;
			if (item != null && item.albumId == parentId) {
				task.cancelAndWait();
			}
		}
	}

	public static int getProgress(long objectId) {
		// Copied into a local because onDestroy or processTasks may null the field between the
		// check and the call.
		ImportService instance = ImportService.instance;
		return instance != null ? instance.getTaskProgress(objectId) : 0;
	}

	public static void cancelById(long objectId) {
		ImportService instance = ImportService.instance;
		if (instance != null) instance.cancelTaskById(objectId);
	}

	public static void cancelByParent(long parentId) {
		ImportService instance = ImportService.instance;
		if (instance != null) instance.cancelTaskByParent(parentId);
	}
}
