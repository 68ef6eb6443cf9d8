/*
 * Keeps decoded bitmaps in one process-wide LRU cache, keyed by a long id and sized in kilobytes.
 * Next to it sits a small fixed array of bitmaps dropped from the cache, which callers can take
 * back for reuse. Size-driven evictions feed addToPool. takeFromPool hands out a pooled bitmap
 * only when its width and height match exactly, and clears its slot. Pool access locks on the
 * array, while LruCache does its own locking for the cache.
 */
package it.ixnenex.kyms.data;

import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import it.ixnenex.kyms.util.Closer;
import it.ixnenex.kyms.util.ThreadPools;

public class BitmapCache 
{

  private static final int POOL_SIZE = ThreadPools.WORKER_POOL_SIZE;
  /**
   * One slot per worker thread; a null slot is free.
   */
  private final Bitmap[] pool = new Bitmap[POOL_SIZE];
  // a quarter of the maximum available heap, using KB as the base unit
  private final int maxSizeKb = Math.round(0.25f * Runtime.getRuntime().maxMemory() / 1024.0f);

  /**
   * Holder idiom: the JVM creates INSTANCE on the first getInstance call, lazily and once.
   */
  private static class InstanceHolder {
    private static final BitmapCache INSTANCE = new BitmapCache();
  }

  public static BitmapCache getInstance() {
    return InstanceHolder.INSTANCE;
  }
  
  private BitmapCache() 
  {
  }

  private final LruCache<Long, Bitmap> cache = 
      new LruCache<Long, Bitmap>(maxSizeKb) 
  {
    @Override
    protected void entryRemoved(boolean evicted, Long key, 
        Bitmap oldValue, Bitmap newValue) 
    {
      super.entryRemoved(evicted, key, oldValue, newValue);
      // evicted is true when entries are dropped to fit the size, which includes trimToSize and
      // evictAll; remove and replacement by put pass false, so those bitmaps are not pooled.
      if (evicted) 
      {
        addToPool(oldValue);
      }
    }

    @Override
    protected int sizeOf(Long key, Bitmap value) 
    {
      // remember, this is 1KiB == 1024 Bytes
      int sizeKb = Closer.getBitmapSize(value) / 1024;
      // Integer division gives 0 for bitmaps under 1 KiB (e.g. 800 bytes), so they are charged as
      // 1 KB to keep every entry counted against maxSizeKb.
      return sizeKb == 0 ? 1 : sizeKb;
    }
  };
  
  public void clear()
  {
    cache.evictAll();
    // Runs after evictAll because evictAll reports each entry as evicted and so refills the pool
    // through addToPool.
    for (int i = 0; i < POOL_SIZE; ++i)
    {
      pool[i] = null;
    }
  }
  
  public Bitmap getBitmap(long id) 
  {
    return cache.get(id);
  }
  
  public void putBitmap(long id, Bitmap bitmap) 
  {
    cache.put(id, bitmap);
  }
  
  public void removeBitmap(long id)
  {
    cache.remove(id);
  }

  private void addToPool(Bitmap bmp) 
  {
    synchronized (pool) 
    {
      for (int i = 0, count = pool.length; i < count; ++i) 
      {
        Bitmap slot = pool[i];
        // A slot is taken if it is empty or holds a bitmap of other dimensions; if every slot
        // already holds bmp's width and height, bmp is not pooled.
        if (slot == null || slot.getWidth() != bmp.getWidth() ||
            slot.getHeight() != bmp.getHeight()) 
        {
          pool[i] = bmp;
          return;
        }
      }
    }
  }

  /**
   * Trims the cache to the given size.
   * 
   * @param neededKb the size in kilobytes that should be freed
   */
  public void trimCache(int neededKb)
  {
    // The target is the full budget minus neededKb, e.g. maxSizeKb 65536 and neededKb 4096 trims
    // to 61440 KB; bitmaps evicted here go to the pool.
    cache.trimToSize(maxSizeKb - neededKb);
  }
  
  public Bitmap takeFromPool(int fullWidth, int fullHeight) 
  {
    synchronized (pool) {
      for (int i = 0, count = pool.length; i < count; ++i) 
      {
        Bitmap tmp = pool[i];
        if (tmp != null && tmp.getWidth() == fullWidth 
            && tmp.getHeight() == fullHeight) 
        {
          // Clearing the slot hands the bitmap to the caller so it cannot be given out twice.
          pool[i] = null;
          return tmp;
        }
      }
    }
    return null;
  }

}
