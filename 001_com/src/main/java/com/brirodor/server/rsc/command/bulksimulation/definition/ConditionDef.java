package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.shared.util.Copyable;

/**
 * This class defines a counter condition to be used for a bulk simulation.
 */
public class ConditionDef implements Copyable<ConditionDef> {

    /** CmdEntry sub-tag that contains the condition id */
    public static final String XML_TAG_ID = "ConditionId";

    /** CmdEntry sub-tag that contains the variable name */
    public static final String XML_TAG_VARIABLE = "Variable";

    /** CmdEntry sub-tag that contains the condition operation */
    public static final String XML_TAG_OPERATION = "Operation";

    /** CmdEntry sub-tag that contains the condition value */
    public static final String XML_TAG_VALUE = "Value";

    /** Unique id within the counter */
    private final Integer mId;

    /** Counter variable name */
    private final String mVariable;

    /** Condition operation */
    private final Operation mOperation;

    /** Condition value */
    private final String mValue;

    /**
     * Public constructor.
     *
     * @param id the unique id
     * @param variable the variable definition name to be counted
     * @param operation the type of comparison of variable values
     * @param value the value with which variable values are compared
     */
    public ConditionDef(Integer id, String variable, Operation operation,
	    String value) {
	mId = id;
	mVariable = variable;
	mOperation = operation;
	mValue = value;
    }

    /**
     * Returns the unique ID.
     *
     * @return the unique ID
     */
    public Integer getId() {
	return mId;
    }

    /**
     * Returns the counter base variable which is counted if the condition is
     * met.
     *
     * @return the counter base variable which is counted if the condition is
     *         met
     */
    public String getVariable() {
	return mVariable;
    }

    /**
     * Returns the condition operation.
     *
     * @return the condition operation
     */
    public Operation getOperation() {
	return mOperation;
    }

    /**
     * Returns the condition value.
     *
     * @return the condition value
     */
    public String getValue() {
	return mValue;
    }

    /**
     * Returns this condition definition as a command entry.
     *
     * @param tag the XML tag name
     * @return this condition definition as a command entry
     */
    public CmdEntry toCmdEntry(String tag) {
	CmdEntry cmd = new CmdEntry(tag);
	cmd.addChild(new CmdEntry(ConditionDef.XML_TAG_ID,
		String.valueOf(mId)));
	cmd.addChild(new CmdEntry(ConditionDef.XML_TAG_VARIABLE,
		mVariable));
	cmd.addChild(new CmdEntry(ConditionDef.XML_TAG_OPERATION,
		mOperation.toString()));
	cmd.addChild(new CmdEntry(ConditionDef.XML_TAG_VALUE, mValue));
	return cmd;
    }

    @Override
    public String toString() {
	StringBuilder buffer = new StringBuilder();
	buffer.append(mVariable).append(' ').append(mOperation).
		append(' ');
	if (mOperation != null && (mOperation.equals(Operation.IN)
		|| mOperation.equals(Operation.GROUP_BY))) {
	    buffer.append('[').append(mValue).append(']');
	} else {
	    buffer.append(mValue);
	}
	return buffer.toString();
    }

    @Override
    public boolean equals(Object object) {
	if (!(object instanceof ConditionDef)) {
	    return false;
	}
	ConditionDef cond = (ConditionDef) object;
	return mVariable.equals(cond.mVariable)
		&& mOperation.equals(cond.mOperation)
		&& mValue.equals(cond.mValue);
    }

    @Override
    public int hashCode() {
	int hash = 17;
	hash = 31 * hash + mVariable.hashCode();
	hash = 31 * hash + mOperation.hashCode();
	hash = 31 * hash + mValue.hashCode();
	return hash;
    }

    /**
     * Creates a condition definition from a command entry.
     *
     * @param cmd the command entry
     * @return the equivalent condition definition
     * @throws SimulationException if the definition is invalid
     */
    public static ConditionDef valueOf(CmdEntry cmd)
	    throws SimulationException {
	String idS = cmd.getProperty(XML_TAG_ID);
	if (idS == null) {
	    throw new SimulationException("Invalid condition definition: "
		    + "missing " + XML_TAG_ID);
	}
	String variable = cmd.getProperty(XML_TAG_VARIABLE);
	if (variable == null) {
	    throw new SimulationException("Invalid condition definition: "
		    + "missing " + XML_TAG_VARIABLE);
	}
	String operationS = cmd.getProperty(XML_TAG_OPERATION);
	if (operationS == null) {
	    throw new SimulationException("Invalid condition definition: "
		    + "missing " + XML_TAG_OPERATION);
	}
	String value = cmd.getProperty(XML_TAG_VALUE);
	if (value == null) {
	    throw new SimulationException("Invalid condition definition: "
		    + "missing " + XML_TAG_VALUE);
	}

	Integer id;
	try {
	    id = Integer.valueOf(idS.trim());
	} catch (NumberFormatException e) {
	    throw new SimulationException("Invalid condition definition: "
		    + "invalid " + XML_TAG_ID);
	}
	return new ConditionDef(id, variable.trim(),
		Operation.getInstance(operationS), value.trim());
    }

    /**
     * Returns whether this definition is valid or not.
     *
     * @return whether this definition is valid or not
     */
    public boolean isValid() {
	return mId != null
		&& mVariable != null && mVariable.trim().length() > 0
		&& mOperation != null
		&& mValue != null && mValue.trim().length() > 0
		&& mOperation.isValueValid(mValue);
    }

    @Override
    public ConditionDef copy() {
	return new ConditionDef(mId, mVariable, mOperation, mValue);
    }

    /**
     * Returns whether this condition definition is fulfilled for the given
     * variable value.
     *
     * @param varValue the given variable value
     * @return whether this condition definition is fulfilled for the given
     *         variable value
     */
    public boolean isFulfilled(String varValue) {
	return mOperation.isFulfilled(varValue, mValue);
    }
}
