/*
 * Passes objects first in, first out between writer and reader threads, with mList serving as both
 * the store and the monitor for every wait and notify. Writers append at the tail and, when mLimit
 * is positive, wait while the list holds mLimit objects; readers wait while it is empty and take
 * from the head. close sets mClosed and wakes all waiters, after which readObject throws
 * InterruptedIOException even if objects are still queued.
 */
package com.elsatra;

import java.io.InterruptedIOException;
import java.util.Deque;
import java.util.LinkedList;

/**
 * <code>MultiObjectQueue</code>给出缓存机制来实现内部对象的管理。
 * <p>
 * 在该对象缓存中存储的都是{@link Object}对象，{@link #writeObject}仅在设置了缓冲上限且缓冲已满时阻塞。
 * <p>
 * 本类针对不同写线程和读线程之间对象传递的缓冲机制，其中{@link #readObject
 * }方法在缓冲没有可读对象时会出现阻塞。
 * <p>
 * 本类不同于{@link SingleObjectQueue}的是读出的对象会直接从队列中移除，{@link #releaseObject}不做任何操作。
 *
 */

public class MultiObjectQueue implements InternalObjectQueue {
    
    /**
     * 缓冲对象链表。
     */
    final private Deque<Object> mList = new LinkedList<Object>( );
    
    /**
     * 缓冲区上限。如果设置了缓冲区上限，则缓冲已满时写操作阻塞，直到有对象被读取。
     */
    private int                 mLimit   = 0;
    
    /**
     * 标识当前缓冲区是否已经被关闭。
     */
    private boolean             mClosed  = false;
    
    /**
     * 一个对象缓冲队列。写对象时总是有空间放，只有在缓
     * 冲区超限的情况下它才会写阻塞。而读对象则相反，总是能从缓冲中读出队前
     * 的对象，如缓冲中没有所需对象则该对象一直等待可读对象。可以通过调用{@link #close}来结束这种阻塞。
     * <p>
     * 缺省为无限缓冲。
     */
    public MultiObjectQueue( ) {
        // A limit of 0 means unbounded, because writeObject checks the size only when mLimit is
        // greater than 0.
        this( 0 );
    }
    
    /**
     * 按指定的缓冲区大小创建对象缓冲队列。
     * 
     * @param limit 缓冲大小。
     */
    public MultiObjectQueue( int limit ) {
        // A negative limit behaves like 0, i.e. no bound.
        mLimit = limit;
    }
    
    @Override
    public void writeObject( Object object ) throws InterruptedIOException {
        assert ( object != null );
        synchronized ( mList ) {
            if ( mLimit > 0 ) {
                // With limit 2 and two objects queued, the writer waits here until a read removes
                // one.
                while ( !mClosed ) {
                    if ( mList.size( ) < mLimit ) break;
                    try {
                        mList.wait( );
                    }
                    catch ( final InterruptedException ex ) {
                        throw new InterruptedIOException( );
                    }
                }
                // Tells a wake-up caused by close apart from one caused by freed space.
                if ( mClosed ) {
                    throw new InterruptedIOException( );
                }
            }
            mList.add( object );
            // Wakes one thread waiting on mList, such as a reader blocked on an empty list.
            mList.notify( );
        }
    }
    
    @Override
    public Object readObject( ) throws InterruptedIOException {
        Object object = null;
        synchronized ( mList ) {
            while ( !mClosed ) {
                if ( !mList.isEmpty( ) ) break;
                try {
                    mList.wait( );
                }
                catch ( final InterruptedException ex ) {
                    throw new InterruptedIOException(
                            "MultiObjectQueue interrupted on wait, size = " + mList.size( ) );
                }
            }
            if ( mClosed ) {
                throw new InterruptedIOException(
                        "MultiObjectQueue is closed, size = " + mList.size( ) );
            }
            if ( !mList.isEmpty( ) ) {
                object = mList.removeFirst( );
            }
            // This wakes all waiting threads so a writer waiting for space under a limit is not missed.
            mList.notifyAll( );
        }
        return object;
    }
    
    /**
     * Reading already removes the object, so nothing is left to release.
     */
    @Override
    public void releaseObject( ) {
    }
    
    @Override
    public int available( ) {
        int size = 0;
        synchronized ( mList ) {
            // The count is a snapshot and can change as soon as the lock is released.
            size = mList.size( );
        }
        return size;
    }
    
    @Override
    public void close( ) {
        synchronized ( mList ) {
            mClosed = true;
            mList.notifyAll( );
        }
    }
}
