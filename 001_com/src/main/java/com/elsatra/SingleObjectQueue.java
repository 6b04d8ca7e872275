/*
 * Holds at most one object in mObject, guarded by mLock, with null meaning the slot is empty.
 * writeObject waits until the slot is empty, and readObject waits until it is full and returns the
 * object, leaving it in place unless mAutoRelease is set. Without auto release, repeated reads
 * return the same object and a writer stays blocked until releaseObject empties the slot.
 */
package com.elsatra;

import java.io.InterruptedIOException;

/**
 * <code>SingleObjectQueue</code>给出缓存机制来实现内部对象的管理，仅存储一个对象。
 * <p>
 * 在该对象缓存中存储的都是{@link Object}对象。{@link #writeObject}
 * 在缓存中的对象被释放前会出现阻塞，同样{@link #readObject}方法在没有可读对象时会出现阻塞。
 * <p>
 * 读出的对象是否自动释放由{@link #mAutoRelease}标识而定，否则需要调用{@link #releaseObject()}释放。
 * <p>
 * 本类为{@link InternalObjectQueue}的一个简化实现。
 *
 */

public class SingleObjectQueue implements InternalObjectQueue {
    
    /** 一个缓冲区，初始值可以为空。 */
    private Object         mObject      = null;
    
    /**
     * 在 <code>mObject</code> 上的操作必须通过本同步锁。
     */
    private final Object   mLock        = new Object( );
    
    /**
     * 标识当前缓冲的对象被读出后是否自动清空。
     */
    private boolean        mAutoRelease = false;
    
    /**
     * 一个对象缓冲类。它实现了结合生产者、消费者的操作。写操作需要阻塞等待，只有缓冲的对象被释放后才能写入新的对象。
     * <p>
     * 当{@link #mAutoRelease}标识为true时，读出的对象会被自动释放，以腾出下次写的空间。
     * <p>
     * 缺省为不自动释放。
     */
    public SingleObjectQueue( ) {
        this( false );
    }
    
    /**
     * 按指定的自动释放设定创建对象缓冲区。
     * 
     * @param autoRelease 自动释放。
     */
    public SingleObjectQueue( boolean autoRelease ) {
        mAutoRelease = autoRelease;
    }
    
    @Override
    public void writeObject( Object object ) throws InterruptedIOException {
        // Null marks an empty slot, so a null write is dropped instead of stored.
        if ( object == null ) return;
        synchronized ( mLock ) {
            while ( true ) {
                if ( mObject == null ) break;
                try {
                    mLock.wait( );
                }
                catch ( final InterruptedException ex ) {
                    throw new InterruptedIOException( );
                }
            }
            mObject = object;
            // Wakes all waiters so blocked readers see the value; woken writers find the slot full
            // and wait again.
            mLock.notifyAll( );
        }
    }
    
    @Override
    public Object readObject( ) throws InterruptedIOException {
        Object object = null;
        synchronized ( mLock ) {
            while ( true ) {
                if ( mObject != null ) break;
                try {
                    mLock.wait( );
                }
                catch ( final InterruptedException ex ) {
                    throw new InterruptedIOException( );
                }
            }
            object = mObject;
            if ( mAutoRelease ) {
                mObject = null;
                // Emptying the slot on read lets one waiting writer proceed without a
                // releaseObject call.
                mLock.notify( );
            }
        }
        return object;
    }
    
    @Override
    public void releaseObject( ) {
        synchronized ( mLock ) {
            if ( mObject != null ) {
                mObject = null;
                mLock.notify( );
            }
        }
    }
    
    @Override
    public int available( ) {
        int ok = 0;
        synchronized ( mLock ) {
            // Returns only 0 or 1, since the slot holds a single object.
            ok = ( mObject != null ) ? 1 : 0;
        }
        return ok;
    }
    
    @Override
    public void close( ) {
        synchronized ( mLock ) {
            // No closed state is recorded; the woken thread re-checks its loop condition and waits
            // again if the slot has not changed.
            mLock.notify( );
        }
    }
}
