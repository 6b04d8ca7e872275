package com.elsatra;

import java.io.InterruptedIOException;

/**
 * <code>InternalObjectQueue</code>定义提供用于交换内部信息的缓冲接口。
 * 
 *
 */

public interface InternalObjectQueue {
    
    /**
     * 写对象。写操作是否阻塞由具体的实现方式决定。
     * 
     * @param object 要放入缓冲区的对象，该对象不为空。
     * 
     * @exception InterruptedIOException 如果当前线程被中断。
     */
    public void writeObject( Object object ) throws InterruptedIOException;
    
    /**
     * 读对象。读操作是否阻塞由具体的实现方式决定。
     * 
     * @return 返回一个对象。
     * 
     * @exception InterruptedIOException 如果当前线程被中断或缓冲区关闭。
     */
    public Object readObject( ) throws InterruptedIOException;
    
    /**
     * 释放读好的对象。不同的实现方式可能有不同的反应。
     */
    public void releaseObject( );

    /**
     * 返回可读对象数。
     * 
     * @return 返回可读对象数。
     */
     public int available( );

     /**
      * 关闭当前缓冲区。关闭后所有对象的读写操作都应该抛出一个{@link java.io.InterruptedIOException}异常。
      */
    public void close( );
    
}
