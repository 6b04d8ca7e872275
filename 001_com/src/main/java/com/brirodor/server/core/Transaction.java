/*
 * Holds the data of one processing run: which CUC it belongs to, a map of named variable values
 * with the set of names not yet consumed, optional properties, an error message and a tenant.
 * Copies come from a CopyStrategy, which chooses which collections are duplicated and whether the
 * copy joins the original's shared termination counter. CUCs found by getCuc are cached per name
 * and handed back to the pool by the terminate call that brings that counter to zero. The variable
 * mutators keep the unresolved set in step with the value map.
 */
package com.brirodor.server.core;

import com.elsatra.FormatedDateTime;
import com.elsatra.common.SysTool;
import com.brirodor.server.cuc.Revision;
import com.brirodor.server.cuc.Status;
import com.brirodor.server.cuc.pool.Cuc;
import com.brirodor.server.cuc.pool.CucPool;
import com.brirodor.server.multitenancy.Tenant;
import com.brirodor.server.rule.RuleSet;
import com.brirodor.server.rule.pool.RulePool;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public class Transaction implements Cloneable {

	private static final Set<String> EMPTY_SET = Collections.emptySet();
	

	// identification of the embedded CUC
	private String mProjectName = null;
	private int mServerProjectPoolRevision = 1;
	private String mCucName = null;
	private Revision mCucRevision = null;
	
	// values of the transaction
	private String mDataId = null;
	private FormatedDateTime mTimestamp = null;
	/**
	 * Every set or rename adds the name to mUnresolvedVariables, setConsumed removes it, and each
	 * removal method clears both collections together.
	 */
	private Map<String, Object> mVariableValues = new HashMap<>();
	private Set<String> mUnresolvedVariables = new HashSet<>();
	
	private String mErrorMsg = null;

	private Tenant mTenant = null;
	
	// data elements which do not require a life-cycle 
	private Map<String, Object> mProperties = null;
	
	private boolean mIsTerminated = false;
	/**
	 * Starts at 1 for the original. Because clone is shallow and the field is final, every copy
	 * shares this same counter.
	 */
	private final AtomicInteger mTerminateCount = new AtomicInteger(1);
	
	// cache of CUCs
	private final Map<String, Cuc> mCucRevisionCache = new HashMap<String, Cuc>();
	private CucPool mCucPool;
	
	// cache of RuleSets
	private final Map<String, RuleSet> mRuleCache = new HashMap<String, RuleSet>();
	private RulePool mRulePool;

	public Transaction(String cucName, String cucRevision) {		
		mCucName = cucName;
		mCucRevision = cucRevision != null ? new Revision(cucRevision) : null;
	}
	
	public Transaction(String cucName) {
		this(cucName, null);
	}
	
	public Transaction() {
		this(null, null);
	}

	/**
	 * Flags in order: copy variables, copy unresolved names, copy properties, copy locks,
	 * terminatable. For example, ASYNC_PROCESSING copies values, unresolved names and properties,
	 * starts with no locks and must be terminated; SYNC_PROCESSING copies all four but is not
	 * terminatable.
	 */
	public static enum CopyStrategy {
		READ_ONLY(true, false, false, false, false),
		ASYNC_PROCESSING(true, true, true, false, true),
		SYNC_PROCESSING(true, true, true, true, false),
		/** use this strategy to create a non-terminatable transaction instance. */
		EMPTY_SYNC_PROCESSING(false, false, false, true, false);
		
		private final boolean mCopyVariables;
		private final boolean mCopyUnresolved;
		private final boolean mCopyProperties;		
		/** if copy of the locked variables is allowed */
		private final boolean mCopyLocking;
		private final boolean mTerminatableCopy;
		
		private CopyStrategy(boolean copyVariables, boolean copyUnresolved, boolean copyProperties, boolean copyLocking, boolean terminateatableCopy) {
			mCopyVariables = copyVariables;
			mCopyUnresolved = copyUnresolved;
			mCopyProperties = copyProperties;
			mCopyLocking = copyLocking;
			mTerminatableCopy = terminateatableCopy;
		}
		
		/**
		 * The clone shares every field with the original, so each mutable collection is then
		 * replaced by a fresh one, either filled from the original or empty. The caches, pools,
		 * tenant, counter and scalar fields stay shared or equal.
		 */
		private Transaction copy(Transaction original) {
			try {
				Transaction copy = (Transaction) original.clone();
				
				copy.mVariableValues = mCopyVariables ? new HashMap<String, Object>(original.mVariableValues) : new HashMap<String, Object>(); 
				copy.mUnresolvedVariables = mCopyUnresolved ? new HashSet<String>(original.mUnresolvedVariables) : new HashSet<String>();
				copy.mProperties = mCopyProperties && original.mProperties != null ? new HashMap<String, Object>(original.mProperties) : null;
				// The inner sets are copied one by one so that lock and unlock on the copy leave
				// the original's per-provider sets untouched.
				copy.mLockedLocalVariables = mCopyLocking && original.mLockedLocalVariables != null ? new HashMap<String, Set<String>>(original.mLockedLocalVariables.size(), 1f) : null;
				if (copy.mLockedLocalVariables != null) {
					for (Map.Entry<String, Set<String>> entry : original.mLockedLocalVariables.entrySet()) {
						copy.mLockedLocalVariables.put(entry.getKey(), new HashSet<String>(entry.getValue()));
					}
				}
				// Non-terminatable copies start already terminated, so calling terminate on one
				// trips the assertion when assertions are enabled.
				copy.mIsTerminated = !mTerminatableCopy;
				// Raises the shared count. With the original plus two ASYNC_PROCESSING copies the
				// count is 3, and only the third terminate call releases the cached CUCs.
				if (mTerminatableCopy)
					original.mTerminateCount.incrementAndGet();
				
				return copy;
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
		}
		
	}

	public Transaction copy(CopyStrategy strategy) {
		return strategy.copy(this);
	}
	
	/** Terminate all references to copied (non-fixed, mutable) elements in this transaction 
	 */
	public void terminate() {
		assert !mIsTerminated;
		
		// terminate (i.e. release cached CUCs) once the last copy is terminated
		if (mTerminateCount.decrementAndGet() == 0) {
			synchronized(mCucRevisionCache) {
				// The pool is looked up only when there is something to hand back; an empty cache
				// makes the loop a no-op.
				if (mCucPool == null && !mCucRevisionCache.isEmpty())
					mCucPool = CucPool.getInstance();
				for (Cuc cuc : mCucRevisionCache.values()) {
					mCucPool.reuseCuc(cuc);
				}
			}
			mIsTerminated = true;
		}
	}
	
	public long getTenantId() {
		// 0 is also the id that getRuleSet uses for its fallback lookup when the tenant chain
		// yields nothing.
		return mTenant == null ? 0L : mTenant.getId();
	}
	
	public Tenant getTenant() {
		return mTenant;
	}
	
	public void setTenant(Tenant tenant) {
		mTenant = tenant;
	}
	

	public void setId(String id) {
		mDataId = id;
	}
	
	public String getId() {
		return mDataId;
	}	
	
	public void setTimestamp(FormatedDateTime timestamp) {
		mTimestamp = timestamp;
	}
	
	public FormatedDateTime getTimestamp() {
		// Created on first read and stored, so later reads return the same instance.
		if (mTimestamp == null)
			mTimestamp = new FormatedDateTime();
		return mTimestamp;
	}

	public String getProjectName() {
		return mProjectName;
	}
	
	public void setProjectName(String projectName) {
		mProjectName = SysTool.trim2Null(projectName);
	}

	public int getServerProjectPoolRevision() {
		return mServerProjectPoolRevision;
	}
	
	public void setServerProjectPoolRevision(int revision) {
		mServerProjectPoolRevision = revision;
	}
	
	public String getCucName() {
		return mCucName;
	}
	
	public void setCucName(String cucName) {
		mCucName = cucName;
	}	

	public String getCucRevisionAsString() {
		return mCucRevision != null ? mCucRevision.toString() : null;
	}
	
	public Revision getCucRevision() {
		return mCucRevision;
	}
	
	public void setCucRevision(Revision cucRevision) {
		mCucRevision = cucRevision;
	}
	
	/**
	 * A null name means this transaction's own CUC. A tenant first maps the name to its own CUC.
	 * Only when the mapped name equals mCucName is the pinned revision passed to the pool; any
	 * other name is requested with a null revision. Hits are cached under the mapped name and
	 * misses are not cached, so a later call asks the pool again. load() runs on every call,
	 * outside the lock.
	 */
	public Cuc getCuc(final String cucName) throws Cuc.InvalidCucException, MissingCucException {
		String name = cucName != null ? cucName : mCucName;
		Cuc cuc;

		// map a host CUC to the tenant's own CUC
		if (mTenant != null)
			name = mTenant.getTenantCucForHostCuc(name);
		
		synchronized (mCucRevisionCache) {
			if ((cuc = mCucRevisionCache.get(name)) == null) {
				if (mCucPool == null)
					mCucPool = CucPool.getInstance();
				cuc = mCucPool.getCuc(Status.OPERATIONAL, name, name != null && name.equals(mCucName) ? mCucRevision : null);
				if (cuc != null) {
					mCucRevisionCache.put(name, cuc);
				}
			}
		}
		if (cuc == null) {
			throw new MissingCucException("CUC [" + name + (mCucRevision == null ? "" : (" (" + mCucRevision + ")")) + "] not found");
		}
		
		cuc.load();
		return cuc;
	}
	
	/**
	 * Results are cached by name alone, ignoring the tenant.
	 */
	public RuleSet getRuleSet(final String ruleSetName) throws MissingRuleSetException {
		if (ruleSetName == null)
			throw new MissingRuleSetException("missing RuleSet");
		
		RuleSet ruleSet;
		Tenant tenant;
		
		synchronized (mRuleCache) {
			if ((ruleSet = mRuleCache.get(ruleSetName)) == null) {
				if (mRulePool == null)
					mRulePool = RulePool.getInstance();
				
				tenant = mTenant;
				// Walks up from the transaction's tenant and stops at the first hit or at a host
				// tenant. For example, tenant C with a non-host parent B that has no parent
				// queries C, then B, then id 0. If B is the host, the walk stops after B and id 0
				// is never tried.
				while (ruleSet == null && tenant != null) {
					ruleSet = mRulePool.getRuleSet(ruleSetName, tenant.getId());
					if (tenant.isHost())
						break;
					tenant = tenant.getParent();
				}
				// Also covers the case where no tenant is set at all.
				if (tenant == null && ruleSet == null)
					ruleSet = mRulePool.getRuleSet(ruleSetName, 0L);
				
				if (ruleSet != null) {
					mRuleCache.put(ruleSetName, ruleSet);
				}
			}
		}

		if (ruleSet == null) {
			throw new MissingRuleSetException("RuleSet [" + ruleSetName + "] not found");
		}
		
		return ruleSet;
	}
	
	/** Set this variable as being resolved. */
	public void setConsumed(String name) {
		mUnresolvedVariables.remove(name);
	}
	
	/**
	 * An absent or null old value changes nothing. Otherwise the new name is marked unresolved,
	 * even if the old one had been consumed.
	 */
	public void renameVariable(String oldName, String newName) {
		Object value = mVariableValues.remove(oldName);
		if (value == null) {
			return;
		}
		mVariableValues.put(newName, value);
		mUnresolvedVariables.remove(oldName);
		mUnresolvedVariables.add(newName);
	}
	
	/** Set variable iff trimmed value is not empty. */
	public void maybeSetTrimmed(String name, String value) {
		if (value == null)
			return;
		
		value = value.trim();
		if (value.length() > 0) {
			set(name, value);
		}
	}

	/** Set variable iff value is not null. */
	public void maybeSet(String name, Object value) {
		if (value != null) {
			set(name, value);
		}
	}
	
	public void set(String name, Object value) {
		// Setting a name again after setConsumed makes it unresolved again.
		mUnresolvedVariables.add(name);
		mVariableValues.put(name, value);
	}
	
	/** remove value and return previous value.
	 */
	public Object removeVariable(String name) {
		mUnresolvedVariables.remove(name);
		return mVariableValues.remove(name);
	}
	
	public void removeAllEmptyVariables() {
		Object value;

		for (Iterator<Map.Entry<String, Object>> iterator = mVariableValues.entrySet().iterator(); iterator.hasNext();) {
			Map.Entry<String, Object> entry = iterator.next();
			value = entry.getValue();
			// Removes null values and empty strings only. A value of " " is kept.
			if (value == null || value instanceof String && ((String) value).isEmpty()) {
				mUnresolvedVariables.remove(entry.getKey());
				iterator.remove();
			}
		}
	}
	
	public void removeAllVariables() {
		mVariableValues.clear();
		mUnresolvedVariables.clear();
	}
	
	public void retainVariables(Set<String> variableNames) {
		// Removing from keySet removes the entries from the backing map. Unresolved names not in
		// the given set are dropped as well.
		mVariableValues.keySet().retainAll(variableNames);
		mUnresolvedVariables.retainAll(variableNames);
	}
	
	public Object getValue(String id) {
		return mVariableValues.get(id);
	}

	public Object getValue(String id, Object def) {
		Object value = mVariableValues.get(id);
		// The default is also returned when the name is present with a null value.
		return (value == null) ? def : value;
	}

	public Object getRequiredValue(String id) throws RequiredVariableNotFoundException {
		Object value = mVariableValues.get(id);
		if (value == null) {
			throw new RequiredVariableNotFoundException("Required variable " + id + " not found");
		}
		return value;
	}

    public String getValueAsString(String id) {
        Object value = mVariableValues.get(id);
        return value == null ? null : value.toString();
    }

    public String getValueAsString(String id, String def) {
        Object value = mVariableValues.get(id);
        return value == null ? def : value.toString();
    }

	/**
	 * Returns the live map, so changes made through it do not update the unresolved set.
	 */
	public Map<String, Object> getValues() {
		return mVariableValues;
	}
	
	public Set<String> getUnresolved() {
		return mUnresolvedVariables;
	}
	
	public void setErrorMsg(String msg) {
		mErrorMsg = msg;
	}
	
	public String getErrorMsg() {
		return mErrorMsg;
	}
	
	/**
	 * A null value removes the entry instead of storing it. Either way the previous value is
	 * returned. The map is created on the first non-null put.
	 */
	public Object setProperty(String name, Object value) {
		if (value == null) {
			return mProperties == null ? null : mProperties.remove(name);
		}
		if (mProperties == null) {
			mProperties = new HashMap<String, Object>();
		}
		return mProperties.put(name, value);
	}
	
	public Object getProperty(String name) {
		return mProperties == null ? null : mProperties.get(name);
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("cuc = ").append(mCucName).append(" (").append(mCucRevision).append(")").append("\n");
		for (Map.Entry<String, Object> entry : mVariableValues.entrySet()) {
			sb.append(entry.getKey()).append(" = ").append(entry.getValue()).append("\n");
		}
		return sb.toString();
	}


	// //
	// local environment management
	// //
	
	private Map<String, Set<String>> mLockedLocalVariables;
	
	/**
	 * Locks are grouped per provider. Returns false when this provider already holds the variable.
	 */
	public boolean lock(String localProviderName, String variableName) {
		if (mLockedLocalVariables == null) {
			mLockedLocalVariables = new HashMap<String, Set<String>>();
		}
		Set<String> variables = mLockedLocalVariables.get(localProviderName);
		if (variables == null) {
			variables = new HashSet<String>();
			mLockedLocalVariables.put(localProviderName, variables);
		}
		return variables.add(variableName);
	}

	public void unlock(String localProviderName, String variableName) {
		if (mLockedLocalVariables == null) {
			return;
		}
		Set<String> variables = mLockedLocalVariables.get(localProviderName);
		if (variables == null) {
			return;
		}
		variables.remove(variableName);
		// Providers whose last lock is released are dropped, so getLockedProviders lists only
		// providers that hold at least one lock.
		if (variables.isEmpty()) {
			mLockedLocalVariables.remove(localProviderName);
		}
	}
	
	public Set<String> getLockedProviders() {
		// Returns the live key view or a shared immutable empty set, so callers must not add to
		// it.
		return (mLockedLocalVariables == null) ? EMPTY_SET : mLockedLocalVariables.keySet();
	}
	
	// //
	// consumed and defaulted
	// //
		
	/** Note: calling this method has no effect in this base class */
	public void setDefaulted(String name) {
	}
	
	/** Note: in the base implementation of the class this method always returns EMPTY_SET */
	public Set<String> getDefaulted() {
		return EMPTY_SET;
	}
	
	
	// //
	// exceptions
	// //

	public static final class MissingCucException extends Exception {
		private MissingCucException(String message) {
			super(message);
		}
	}
	
	public static final class MissingRuleSetException extends Exception {
		private MissingRuleSetException(String message) {
			super(message);
		}
	}
}
