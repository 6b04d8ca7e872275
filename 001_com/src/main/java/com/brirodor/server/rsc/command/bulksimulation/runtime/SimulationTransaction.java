package com.brirodor.server.rsc.command.bulksimulation.runtime;

import com.brirodor.server.core.Transaction;
import com.brirodor.server.cuc.pool.Cuc;

/**
 * Simulation transaction<br>
 * Transaction with single cuc, only for simulation usage<br>
 * Ensures the correct management and even distribution between <code>Cuc</code>s
 * and minimizes the number of new Cuc requests, symbols deploy process and memory usage.
 * @see Transaction
 * @see com.brirodor.server.cuc.pool.Cuc
 */
class SimulationTransaction extends Transaction
{
	private final String mCucName;
	private final SimulationCucPool mSimCucPool;
	private Cuc mCuc;

	/**
	 * Constructor
	 * @param pool The cuc pool
	 */
	SimulationTransaction(final SimulationCucPool pool)
	{
		super(pool.getCucName(), pool.getCucRevisionAsString());

		mSimCucPool = pool;
		mCucName = pool.getCucName();
	}

	/*
	 * Get the Cuc or throw Exception
	 */
	@Override
	public Cuc getCuc(final String cucName) throws Cuc.InvalidCucException, MissingCucException
	{
		// A null name or this pool's own name maps to the single cached Cuc. Any other name is
		// delegated to Transaction.
		if (cucName == null || cucName.equals(mCucName))
		{
			// The Cuc is fetched and loaded lazily, on the first request only. Later calls in the
			// same transaction get the same instance.
			if (mCuc == null)
			{
				mCuc = mSimCucPool.getCuc();
				mCuc.load();
			}
			return mCuc;
		}
		return super.getCuc(cucName);
	}

	@Override
	public void terminate()
	{
		super.terminate();

		if (mCuc != null)
		{
			// The Cuc goes back to the simulation stack, not to the global CucPool, so the next
			// transaction can take it.
			mSimCucPool.reuseCuc(mCuc);
		}
	}
}
