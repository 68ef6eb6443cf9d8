/*
 * Recycles instances through a static free list of at most 50 objects, linked by nextPooled and
 * guarded by sPoolLock. obtain pops the head of the list or creates a new object. dispose clears
 * every field, resets the cancel signal, and pushes the object back if there is room; otherwise
 * the object is simply not kept.
 */
package it.ixnenex.kyms.util;

public class PooledObject implements Disposable {
    private static final Object sPoolLock = new Object();
    private static PooledObject sPool;
    private static int sPoolSize = 0;

    public int kind;
    public int length;
    public long offset;

    public Object tag;
    public Object target;
    public Callback callback;

    public Object source;

    public final CancelSignal cancelSignal = new CancelSignal();

    public interface Callback {
        public void accept(PooledObject object);
    }

    private PooledObject nextPooled;


    @Override
    public void dispose() {
        resetState(false);
        synchronized (sPoolLock) {
            if (sPoolSize < 50) {
                nextPooled = sPool;
                sPool = this;
                sPoolSize++;
            }
        }
    }

    /**
     * With cancel true, the signal fires its listener and then drops it, staying cancelled. With
     * false, the signal is cleared for reuse, which is the state dispose needs before pooling.
     */
    public void resetState(boolean cancel) {
        synchronized (this) {
            kind = 0;
            length = 0;
            offset = 0;
            tag = null;
            target = null;
            callback = null;
            source = null;
            if (cancel) {
                cancelSignal.cancel();
                cancelSignal.setListener(null);
            } else {
                cancelSignal.reset();
            }
        }
    }

    public static PooledObject obtain() {
        synchronized (sPoolLock) {
            if (sPool != null) {
                PooledObject message = sPool;
                sPool = message.nextPooled;
                message.nextPooled = null;
                sPoolSize--;
                return message;
            }
        }
        return new PooledObject();
    }

}
