// Stand-in for the platform's distributed lock: an in-process lock by name.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private boolean locked;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, key -> new ReentrantLock()));
    }

    /** Waits at most timeout milliseconds for the lock. */
    public boolean tryLock(long timeout) {
        try {
            locked = lock.tryLock(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            locked = false;
        }
        return locked;
    }

    /** Releases the lock if this handle holds it. */
    @Override
    public void close() {
        if (locked) {
            locked = false;
            lock.unlock();
        }
    }
}
