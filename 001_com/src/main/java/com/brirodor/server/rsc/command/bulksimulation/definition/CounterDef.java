package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.shared.util.Copyable;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class defines a counter to be used for a bulk simulation. A counter
 * can have multiple conditions.
 */
public class CounterDef implements Copyable<CounterDef> {

    /** CmdEntry sub-tag that contains the title */
    public static final String XML_TAG_TITLE = "Title";

    /** CmdEntry sub-tag that contains an array of conditions */
    public static final String XML_TAG_CONDITIONS = "Conditions";

    /** CmdEntry sub-tag that contains the condition */
    public static final String XML_TAG_CONDITION = "Condition";

    /** Fixed ID of the first condition in this counter */
    private static final Integer FIRST_CONDITION_ID = Integer.valueOf(0);

    /** Counter title */
    private final String mTitle;

    /** List of conditions */
    private final Map<Integer, ConditionDef> mConditions;

    /** Whether this counter has a group by condition */
    private boolean mIsGroupByCounter;

    /** The absolute counter variable */
    private String mAbsoluteCounter;

    /** The group by variables */
    private String[] mGroupByVariables;

    /**
     * Public constructor.
     *
     * @param title the title for the counter
     */
    public CounterDef(String title) {
	mConditions = new HashMap<Integer, ConditionDef>();
	mIsGroupByCounter = false;
	mAbsoluteCounter = null;
	mGroupByVariables = null;
	mTitle = title;
    }

    /**
     * Returns the internal ID that is unused in this condition and can be
     * used for a next condition that is part of this condition list.
     *
     * @return the internal ID that is unused in this condition and can be
     *         used for a next condition
     */
    public Integer getNextId() {
	Integer[] temp = mConditions.keySet().toArray(new Integer[0]);
	if (temp.length == 0) {
	    return FIRST_CONDITION_ID;
	}
	Arrays.sort(temp);
	return Integer.valueOf(temp[temp.length - 1].intValue() + 1);
    }

    /**
     * Adds a new condition to the condition list of this counter.
     *
     * @param condition the condition to be added
     * @return the previous definition with the same ID or <code>null</code>
     */
    public ConditionDef put(ConditionDef condition) {
	return putWithId(condition, condition.getId());
    }

    /**
     * Puts a new condition to the condition list of this counter.
     *
     * @param condition the condition to be added
     * @param id the ID of the condition
     * @return the previous definition which had the same ID or
     *         <code>null</code>
     */
    private ConditionDef putWithId(ConditionDef condition, Integer id) {
	ConditionDef old = mConditions.put(id, condition);
	update();
	return old;
    }

    /**
     * Removes the condition with the given ID.
     *
     * @param id the condition ID
     * @return the corresponding condition or <code>null</code>
     */
    public ConditionDef remove(Integer id) {
	if (id == null) {
	    return null;
	}
	ConditionDef condition = mConditions.remove(id);
	update();
	return condition;
    }

    /**
     * Updates the group by state based on the conditions in this counter.
     */
    public void update() {
	Iterator<ConditionDef> conditions;
	ConditionDef condition;

	conditions = mConditions.values().iterator();
	while (conditions.hasNext()) {
	    condition = conditions.next();
	    if (Operation.GROUP_BY.equals(condition.getOperation())) {
		mAbsoluteCounter = condition.getVariable();
		mGroupByVariables = condition.getValue().trim().
			split("(\\s)*,(\\s)*");
		mIsGroupByCounter = true;
		return;
	    }
	}
	mAbsoluteCounter = null;
	mGroupByVariables = null;
	mIsGroupByCounter = false;
    }

    /**
     * Returns the counter title.
     *
     * @return the counter title
     */
    public String getTitle() {
	return mTitle;
    }

    /**
     * Returns this counter's condition list.
     *
     * @return this counter's condition list.
     */
    public Collection<ConditionDef> getConditions() {
	return mConditions.values();
    }

    /**
     * Returns whether this counter contains any conditions or not.
     *
     * @return whether this counter contains any conditions or not
     */
    public boolean isEmpty() {
	return mConditions.isEmpty();
    }

    /**
     * Returns whether or not this is a group by counter.
     *
     * @return whether or not this is a group by counter
     */
    public boolean isGroupByCounter() {
	return mIsGroupByCounter;
    }

    /**
     * Returns the  absolute counter which this counter has as a group by
     * condition.
     *
     * @return the  absolute counter which this counter has as a group by
     *         condition
     */
    public String getAbsoluteCounter() {
	assert mIsGroupByCounter;
	return mAbsoluteCounter;
    }

    /**
     * Returns the group by variables.
     *
     * @return the group by variables
     */
    public String[] getGroupByVariables() {
	assert mIsGroupByCounter;
	return mGroupByVariables;
    }

    /**
     * Removes all condition from this counter.
     */
    public void clear() {
	mConditions.clear();
	mGroupByVariables = null;
	mAbsoluteCounter = null;
	mIsGroupByCounter = false;
    }

    /**
     * Returns this counter definition as a command entry.
     *
     * @param tag counter XML tag
     * @return this counter definition as a command entry
     */
    public CmdEntry toCmdEntry(String tag) {
	CmdEntry cmd = new CmdEntry(tag);
	cmd.addChild(new CmdEntry(CounterDef.XML_TAG_TITLE, mTitle));
	CmdEntry conditions = new CmdEntry(CounterDef.XML_TAG_CONDITIONS);
	Iterator<ConditionDef> itConditions = mConditions.values().iterator();
	while (itConditions.hasNext()) {
	    conditions.addChild(itConditions.next().toCmdEntry(
		    CounterDef.XML_TAG_CONDITION));
	}
	cmd.addChild(conditions);
	return cmd;
    }

    @Override
    public String toString() {
	StringBuilder buffer = new StringBuilder();
	buffer.append(mTitle).append(": ");
	boolean firstEntry = true;
	Iterator<ConditionDef> itConditions = mConditions.values().iterator();
	while (itConditions.hasNext()) {
	    if (firstEntry) {
		firstEntry = false;
	    } else {
		buffer.append(", ");
	    }
	    buffer.append(itConditions.next());
	}

	return buffer.toString();
    }

    /**
     * Creates a counter definition from a command entry.
     *
     * @param cmd the command entry
     * @return the equivalent counter definition
     * @throws SimulationException if the definition is invalid
     */
    public static CounterDef valueOf(CmdEntry cmd)
	    throws SimulationException {
	String title = cmd.getProperty(XML_TAG_TITLE);
	if (title == null) {
	    throw new SimulationException("Invalid counter definition: "
		    + "missing " + XML_TAG_TITLE);
	}

	CmdEntry conditions = cmd.getChild(XML_TAG_CONDITIONS);
	if (conditions == null) {
	    throw new SimulationException("Invalid counter definition: "
		    + "missing " + XML_TAG_CONDITIONS);
	}

	CounterDef counter = new CounterDef(title.trim());
	for (CmdEntry conditionEntry : conditions.getChildren()) {
	    counter.put(ConditionDef.valueOf(conditionEntry));
	}

	return counter;
    }

    @Override
    public CounterDef copy() {
	CounterDef copy = new CounterDef(mTitle);

	Iterator<ConditionDef> iterator = mConditions.values().iterator();
	while (iterator.hasNext()) {
	    ConditionDef cond = iterator.next().copy();
	    copy.putWithId(cond, cond.getId());
	}

	return copy;
    }

    /**
     * Returns whether this definition is valid or not.
     *
     * @return whether this definition is valid or not
     */
    public boolean isValid() {
	if (mTitle == null || isEmpty()) {
	    return false;
	}
	int groupByCount = 0;
	Iterator<ConditionDef> conditions = getConditions().iterator();
	while (conditions.hasNext()) {
	    ConditionDef condition = conditions.next();
	    if (!condition.isValid()) {
		return false;
	    }
	    if (Operation.GROUP_BY.equals(condition.getOperation())) {
		groupByCount++;
	    }
	}
	if (groupByCount > 1) {
	    return false;
	}
	if (groupByCount > 0 && mConditions.size() > groupByCount) {
	    return false;
	}
	return true;
    }
}
