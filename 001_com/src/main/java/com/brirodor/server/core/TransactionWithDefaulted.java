/*
 * Extends Transaction with a set of variable names marked as defaulted. The set is kept in step
 * with the inherited variable operations: a rename moves the mark, removals drop it, and a copy
 * keeps it only under SYNC_PROCESSING. Most overrides call the base method first, so the value map
 * is already updated when the set is pruned.
 */
package com.brirodor.server.core;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/** Transaction which additionally keeps track of defaulted variables.
 */
public class TransactionWithDefaulted extends Transaction {
	
	/** Variables marked as defaulted.
	 */
	private Set<String> mDefaultedVariables = new HashSet<>();

	
	public TransactionWithDefaulted(String cucName, String cucRevision) {		
		super(cucName, cucRevision);
	}
	
	public TransactionWithDefaulted(String cucName) {
		super(cucName);
	}
	
	public TransactionWithDefaulted() {
		super();
	}
	
	
	@Override
	public Transaction copy(CopyStrategy strategy) {
		// super.copy clones this object, so the result is this subclass. Until the next line
		// reassigns it, its set still refers to the original's set.
		TransactionWithDefaulted copy = (TransactionWithDefaulted) super.copy(strategy);
		
		copy.mDefaultedVariables = (strategy == CopyStrategy.SYNC_PROCESSING) ? new HashSet<>(mDefaultedVariables) : new HashSet<String>(); 
		return copy;
	}
	
	@Override
	public Set<String> getDefaulted() {
		return mDefaultedVariables;
	}
	
	/** Set this variable as being defaulted. */
	@Override
	public void setDefaulted(final String name) {
		super.setDefaulted(name);
		mDefaultedVariables.add(name);
	}
	
	@Override
	public void renameVariable(final String oldName, final String newName) {
		super.renameVariable(oldName, newName);
		if (mDefaultedVariables.remove(oldName)) {
			mDefaultedVariables.add(newName);
		}
	}
	
	/** remove value and return previous value.
	 */
	@Override
	public Object removeVariable(String name) {
		mDefaultedVariables.remove(name);
		return super.removeVariable(name);
	}
	
	@Override
	public void removeAllEmptyVariables() {
		super.removeAllEmptyVariables();
		for (Iterator<String> iterator = mDefaultedVariables.iterator(); iterator.hasNext();) {
			// Runs after the base removal, so removed values read as null and lose their mark.
			// Marks on names that never had a value, or whose value prints as an empty string, are
			// dropped too.
			String value = super.getValueAsString(iterator.next());
			if (value == null || value.isEmpty()) {
				iterator.remove();
			}
		}
	}
	
	@Override
	public void removeAllVariables() {
		super.removeAllVariables();
		mDefaultedVariables.clear();
	}
	
	@Override
	public void retainVariables(Set<String> variableNames) {
		super.retainVariables(variableNames);
		mDefaultedVariables.retainAll(variableNames);
	}
	
}
