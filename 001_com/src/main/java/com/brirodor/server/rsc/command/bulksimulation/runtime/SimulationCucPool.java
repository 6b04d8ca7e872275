package com.brirodor.server.rsc.command.bulksimulation.runtime;

import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Simulation CUCPool<br>
 * Pool of cucs, only for simulation usage
 * @see com.brirodor.server.cuc.pool.CucPool
 */
class SimulationCucPool
{
	private final String mCucName;
	private final Revision mCucRevision;
	private final Status mCucStatus;
	/**
	 * Stack order (LIFO): the most recently returned Cuc is handed out first. Instances are taken
	 * from the global CucPool and go back to it only through terminate().
	 */
	private final Deque<Cuc> mStack;

	/**
	 * Constructor
	 * @param cucName
	 * @param cucRev
	 * @param cucStatus
	 * @see com.brirodor.server.cuc.Revision
	 * @see com.brirodor.server.cuc.Status
	 */
	SimulationCucPool(final String cucName,
			final Revision cucRev,
			final Status cucStatus)
	{
		mCucName = cucName;
		mCucRevision = cucRev;
		mCucStatus = cucStatus;
		mStack = new ArrayDeque<>();
	}

	/**
	 * Gets a <code>Cuc</code>. When one instance is available in this stack, the instance returned.
	 * Otherwise, the <code>Cuc</code> is got from the <code>CucPool</code> and returned.
	 */
	synchronized Cuc getCuc()
	{
		// An empty stack falls back to the global CucPool, so this pool never limits how many Cucs
		// are created.
		return mStack.isEmpty() ? CucPool.getInstance().getCuc(mCucStatus, mCucName, mCucRevision) : mStack.pop();
	}

	/**
	 * Return one <code>Cuc</code> to the stack.
	 * @param cuc The cuc to reuse.
	 */
	synchronized void reuseCuc(final Cuc cuc)
	{
		mStack.push(cuc);
	}

	/**
	 * Terminate the pool and all hosted instances by return them to the Cuc-Pool.
	 */
	synchronized void terminate()
	{
		// Returns only the instances parked here at the time of the call. Cucs still held by
		// transactions are not part of the drain.
		while (!mStack.isEmpty())
		{
			CucPool.getInstance().reuseCuc(mStack.pop());
		}
	}

	/**
	 * Gets the <code>Cuc</code> name.
	 * @return the Cuc name
	 */
	String getCucName()
	{
		return mCucName;
	}

	/**
	 * Gets the <code>Cuc</code> revision as <code>String</code>
	 * @return the Cuc revision or <tt>null</tt>
	 * @see Revision#toString()
	 */
	String getCucRevisionAsString()
	{
		return mCucRevision != null ? mCucRevision.toString() : null;
	}
}
