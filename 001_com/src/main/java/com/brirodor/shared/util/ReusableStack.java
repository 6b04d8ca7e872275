package com.brirodor.shared.util;

import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * A stack of reusable implementations offering instances for reuse or creating them on request by copying
 * the underlying model. When instantiating this class, it will fill up the initial count. If there's no more
 * managed instance, a new one is always copied from the underlying model. The model itself is kept on the
 * bottom of the stack.
 */
public class ReusableStack<E extends Reusable<E>> {

	/***************************************************************
	 * 
	 * 						Construction
	 * 
	 ***************************************************************/
	
	/**
	 * Internal class to represent a reusable item and it's expiry time.
	 */
	private static class ExpiringEntry<E extends Reusable<E>> {
		
		private final E mValue;
		/**
		 * Set to 0 when no time to live is set. The expiry sweep then never runs, so the value is
		 * never read.
		 */
		private final long mExpiryTimeMillis;
		
		private ExpiringEntry(E value, long expiryTimeMillis) {
			mValue = value;
			mExpiryTimeMillis = expiryTimeMillis;
		}
		
	}
	
	/**
	 * The internal stack of reusable items
	 */
    private final Deque<ExpiringEntry<E>> mInternalStack;
    
    /**
     * The max capacity of this stack. Values smaller or equal to 0 disable the limit.
     */
    private final int mMaxCapacity;
    
    /**
     * The time to live defines the time an object may stay on this stack. After being popped
     * from the stack, this no more matters. Values smaller or equal to 0 have same effect than
     * {@link Long#MAX_VALUE}, i.e. an expiry time will not be considered at all.
     */
    private final long mTimeToLiveMillis;
    
    /**
     * The reusable model, used to instantiate all copied objects.
     */
    private final E mModel;
    
    /**
     * The size of the stack. This is different for the max capacity but related to the current
     * underlying stack usage.
     */
    private int mSize;
    
    /**
     * Constructor, creating a stack, containing the initial given number of instances.
     * 
     * @param model              The reusable object the stack is built of (via copying).
     * @param initialCount       Number of items, the stack shall contain initially when the constructor has finished.
     * @param maxCapacity        Define the max capacity, the stack should accommodate. If <= 0, this is considered to be
     *                           non-existent.
     * @param timeToLiveMillis   Max life time for objects on this stack. Use a value <= 0 to disable this check.
     * @throws CopyException if unable to copy the given model reusable.       
     */
    public ReusableStack(E model, int initialCount, int maxCapacity, long timeToLiveMillis) throws CopyException {
    	// Correct input parameters, if necessary
    	if (maxCapacity > 0 && initialCount > maxCapacity) initialCount = maxCapacity;
    	
    	// Apply internal values
    	mModel = model;
    	mMaxCapacity = maxCapacity;
    	mTimeToLiveMillis = timeToLiveMillis;
    	    	
        // push and poll work on the head, which is the top. The last element is the bottom, where
        // the model starts and the oldest entries sit. Example: initialCount 4 gives the model
        // plus 3 copies, and 0 or 1 gives just the model.
        mInternalStack = new LinkedList<>();

        // All initial elements share the same expiry time
        long expiryTimeMillis = mTimeToLiveMillis > 0 ? System.currentTimeMillis() + mTimeToLiveMillis : 0;
        
        // Add model as the bottom entry of the stack
        mInternalStack.push(new ExpiringEntry<E>(model, expiryTimeMillis));

        // Add initial copies to the stack
        for (int i = 0; i < initialCount - 1; i++)
        	mInternalStack.push(new ExpiringEntry<E>(model.copy(), expiryTimeMillis));

    	// Update the internal state variable
    	mSize = mInternalStack.size();
    }
    
	/***************************************************************
	 * 
	 * 							Methods
	 * 
	 ***************************************************************/

    /**
     * Pops an instance from the stack if any available. When no available instance on the stack, this call will
     * create a new copy of the underlying model and return it. This is completely up to the programmer, when to
     * {@link Reusable#terminate()} a copy instance retrieved after a call to {@link #pop()}. 
     * 
     * @return An instance from the stack or a new copy of the underlying model.
     * @throws CopyException  If it won't be possible to create copy instances.
     */
    public E pop() throws CopyException {
    	// Try to get an item from the stack
        synchronized (this) {
        	// Once the model reaches the top it stays on the stack and is never handed out.
        	ExpiringEntry<E> expentry = mInternalStack.peek();
        	
        	// check stack
        	if (expentry != null && expentry.mValue != mModel) {
        		mInternalStack.poll();
        		mSize--;
        		// An empty stack or the model on top falls through to copying the model outside
        		// the lock, so a slow copy does not block other callers.
        		return expentry.mValue;
        	}
        }
        
        // Create a new instance from stack model
        return mModel.copy();
    }

    /**
     * Push a reusable instance to the stack. If currently the stack is at it's defined capacity, the bottom
     * item is removed from the stack and terminated. If that item is the model, the model stays on the stack
     * and the pushed item is terminated instead.
     * 
     * @param reusable Item to push. You must ensure that you won't reuse any pushed item after it may have
     * been terminated.
     */
    public void push(E reusable) {
    	// Define the new expiry time
        long expiryTimeMillis = mTimeToLiveMillis > 0 ? System.currentTimeMillis() + mTimeToLiveMillis : 0;
    	
        // Item to terminate, if the stack is at its capacity
        Reusable<?> term = null;
        synchronized (this) {
        	// At capacity the bottom entry goes, which is the one that has sat on the stack
        	// longest.
        	if (mMaxCapacity > 0 && mSize >= mMaxCapacity) {
        		// Pull away the bottom item to clear space for the new one
        		ExpiringEntry<E> expentry = mInternalStack.removeLast();
        		term = expentry.mValue;
        		mSize--;
        		
        		// The model never leaves the stack: keep it and terminate the pushed item instead
        		if (term == mModel) {
        			// The model then goes back on the top, not the bottom, with a fresh expiry,
        			// and the incoming item is terminated.
        			term = reusable;
        			reusable = mModel;
        		}
        	}
        	
            // Just add the new element - expiry time has been set already
        	mInternalStack.push(new ExpiringEntry<E>(reusable, expiryTimeMillis));
        	// terminate runs only after the lock is released, so a slow terminate does not hold up
        	// other threads.
        	mSize++;
        	
        }

        // Now terminate, if we pulled an item away from the stack before
        if (term != null) term.terminate();
    }

    /**
     * Clears the stack from overdue items each time this method is called. Does nothing, if ttl is set to <= 0,
     * because no entries can be overdue then. terminate() is called on every removed entry except the model.
     */
    public void clearExpiredEntries() {
    	// Only if ttl is set to something
    	if (mTimeToLiveMillis > 0) {
    		
    		// list of removed items
    		List<E> removed = new ArrayList<>(size());
    		
   	    	// One timestamp for the whole sweep, so every entry is judged against the same moment.
   	    	long currentTimeMillis = System.currentTimeMillis();
    		
   	    	// Set if the model expired, so it has to be put back to the bottom
   	    	boolean model = false;
   	    	
    		// lock the stack
    		synchronized (this) {
    			
    			// any items left?
    			while (mSize > 0) {
    				
    				// get least recently used item
    				ExpiringEntry<E> expentry= mInternalStack.getLast();
    				
    				// check expiry time
    				if (currentTimeMillis > expentry.mExpiryTimeMillis) {
    	   				// Entries expire from the bottom up. Each push sets a later expiry on top,
    	   				// so the sweep stops at the first unexpired entry.
    	   				mInternalStack.removeLast();
        				mSize--;
        				
        				// The model is never terminated here. It is put back at the bottom below.
        				if (expentry.mValue != mModel)
        					removed.add(expentry.mValue);
        				else
        					model = true;
    					
    				} else
    					// no more items to remove
    					break;
    			}
    			
    			// If the model has been eliminated, set it back to bottom
    			if (model) {
    				// If the sweep emptied the stack, the placeholder entry holding null only
    				// supplies an expiry time.
    				ExpiringEntry<E> bottom;
    				
    				// Use the expiry time of the bottom entry, if possible
    				if (mSize > 0) {
    					// The model takes over the current bottom's expiry, and that unexpired
    					// entry is dropped and terminated. This keeps expiry times ordered from
    					// bottom to top.
    					bottom = mInternalStack.removeLast();
        				mSize--;
        				removed.add(bottom.mValue);
        				
    				} else {
    					// we create the expiry time on our own
        				bottom = new ExpiringEntry<E>(null, currentTimeMillis + mTimeToLiveMillis);
    				}
    				
    				// The size ends up unchanged if a bottom entry was replaced, and at 1 if the
    				// stack had emptied.
    				mInternalStack.addLast(new ExpiringEntry<E>(mModel, bottom.mExpiryTimeMillis));
    				mSize++;
    			}
    		}
    		
    		// loop for calling terminate() on each removed item (outside the locked block!)
    		for(int i = 0, e = removed.size(); i < e; i++) {
    			removed.get(i).terminate();
    		}
    	}
    }
    
    /**
     * Clears the whole stack entries. 
     */
    public void clear() {
    	List<E> removed = new ArrayList<>(size());
    	
		// lock the stack
		synchronized (this) {
			
			// remove all items
			Iterator<ExpiringEntry<E>> it = mInternalStack.iterator();
			while(it.hasNext()) {
				// Unlike push and clearExpiredEntries, clear also removes and terminates the
				// model, leaving the stack empty.
				removed.add(it.next().mValue);
				it.remove();
				mSize--;
			}
		}
		
		// loop for calling terminate() on each removed item (outside the locked block!)
		for(int i = 0, e = removed.size(); i < e; i++) {
			// terminate runs only after the lock is released, so a slow terminate does not hold up
			// other threads.
			removed.get(i).terminate();
		}
    }
    
    /**
     * Returns the number of elements in the underlying stack.
     * 
     * @return Number of elements on the stack.
     */
    public synchronized int size() {
    	// Synchronized so the count read matches what push, pop and the clears leave behind.
    	return mSize;
    }
    
    /**
     * Returns the model instance set when creating this class. This reference is meant for copying.
     * 
     * @return Model instance of this stack.
     */
    public E getModel() {
    	return mModel;
    }
}
