/*
 * Holds one parsed rule: its identity, active flag, and the conditions and actions built for it.
 * Rules are ordered and compared solely by position. The lists are stored as given, so callers
 * share them.
 */
package com.brirodor.server.rule;

import com.brirodor.server.rule.actions.Action;
import com.brirodor.server.rule.conditions.Condition;

import java.util.List;

/**
 * Natural order, equality and hash code all rest on mPosition alone, so two rules with the same
 * position are equal even when their names or ids differ.
 */
public class Rule implements Comparable<Rule> {

	private final String mName;
	private final int mId;
	private final int mVersion;
	private final int mPosition;
	private final boolean mIsActive;
	private final List<Condition<?>> mConditions;
	private final List<Action> mActions;

	public Rule(String name, int id, int version, int position, boolean isActive, List<Condition<?>> conditionList, List<Action> actionList) {
		mName = name;
		mId = id;
		mVersion = version;
		mPosition = position;
		mIsActive = isActive;
		mConditions = conditionList;
		mActions = actionList;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public int getVersion() {
		return mVersion;
	}

	public boolean getIsActive() {
		return mIsActive;
	}

	public List<Condition<?>> getConditions() {
		return mConditions;
	}

	public List<Action> getActions() {
		return mActions;
	}

	@Override
	public int compareTo(Rule compRule) {
		// For positions 3 and 7 this returns -1, and the reverse returns 1; the explicit
		// comparisons cannot overflow as a subtraction could.
		if (mPosition < compRule.mPosition)
			return(-1);
		else {
			if (mPosition > compRule.mPosition)
				return(1);
			else
				return(0);
		}
	}

	@Override
	public boolean equals(Object compObject) {
		if (compObject instanceof Rule)
			return(this.compareTo((Rule) compObject) == 0);
		return(false);
	}

	@Override
	public int hashCode() {
		// Matches equals, since both depend only on position.
		return(mPosition);
	}

}
