/*
 * Holds three shared executors sized from the processor count: one background thread for data
 * work, a fixed background worker pool, and an import pool running at the lowest priority.
 */
package it.ixnenex.kyms.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {
    public static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    public static final int WORKER_POOL_SIZE = CPU_COUNT;
    public static final int IMPORT_POOL_SIZE = CPU_COUNT;

    public static final ExecutorService DATA_EXECUTOR =
    Executors.newSingleThreadExecutor(new NamedThreadFactory("KymsData", android.os.Process.THREAD_PRIORITY_BACKGROUND));
    public static final ExecutorService WORKER_EXECUTOR =
            Executors.newFixedThreadPool(WORKER_POOL_SIZE, new NamedThreadFactory("KymsWorker", android.os.Process.THREAD_PRIORITY_BACKGROUND));

    /**
     * Core and maximum sizes match and the queue is unbounded, so the pool never exceeds CPU_COUNT
     * threads and extra tasks wait in the queue. Because core timeout is allowed in the static
     * block, idle threads exit after 30 seconds.
     */
    public static final ExecutorService IMPORT_EXECUTOR = new ThreadPoolExecutor(IMPORT_POOL_SIZE, IMPORT_POOL_SIZE, 30L, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory("KymsImporter", android.os.Process.THREAD_PRIORITY_LOWEST));

    static {
        ((ThreadPoolExecutor) IMPORT_EXECUTOR).allowCoreThreadTimeOut(true);
    }
}
