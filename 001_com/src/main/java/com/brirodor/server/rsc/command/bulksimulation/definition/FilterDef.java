package com.brirodor.server.rsc.command.bulksimulation.definition;

import com.elsatra.common.SysTool;
import com.brirodor.server.rsc.command.bulksimulation.core.SimulationException;
import com.brirodor.server.rsc.core.CmdEntry;
import com.brirodor.shared.util.Copyable;

/**
 * This class defines a filter to be considered by simulations.
 */
public class FilterDef implements Copyable<FilterDef> {

    /** CmdEntry sub-tag that contains the variable name */
    public static final String XML_TAG_VARIABLE = "Variable";

    /** CmdEntry sub-tag that contains the operation */
    public static final String XML_TAG_OPERATION = "Operation";

    /** CmdEntry sub-tag that contains the comparison value */
    public static final String XML_TAG_VALUE = "Value";

    /** Empty SQL parameter list */
    private static final String[] NO_SQL_VALUES = new String[0];

    /** Filter variable name */
    private final String mVariable;

    /** Filter operation */
    private final FilterOperation mOperation;

    /** Filter value */
    private final String mValue;

    /**
     * Public constructor.
     *
     * @param variable the variable name
     * @param operation the type of comparison of variable values
     * @param value the value with which variable values are compared
     */
    public FilterDef(String variable, FilterOperation operation, String value) {
	mVariable = variable;
	mOperation = operation;
	mValue = value;
    }

    @Override
    public FilterDef copy() {
	return new FilterDef(mVariable, mOperation, mValue);
    }

    /**
     * Returns the filter variable.
     *
     * @return the filter variable
     */
    public String getVariable() {
	return mVariable;
    }

    /**
     * Returns the filter operation.
     *
     * @return the filter operation
     */
    public FilterOperation getOperation() {
	return mOperation;
    }

    /**
     * Returns the filter value.
     *
     * @return the filter value
     */
    public String getValue() {
	return mValue;
    }

    /**
     * Returns the SQL expression for this filter based on a PreparedStatement.
     *
     * @return the SQL expression for this filter based on a PreparedStatement
     * @see #getSqlValues()
     */
    public String getSqlString() {
	StringBuilder buffer = new StringBuilder();
	buffer.append(mVariable).append(' ').append(mOperation);
	switch (mOperation) {
	case IS_NULL:
	case IS_NOT_NULL:
	    // no parameter
	    break;

	case IN:
	    int tokenCount = SysTool.getTokensTrimmed(mValue, ",").length;
	    buffer.append(" (");
	    for (int i = 0; i < tokenCount; i++) {
		if (i > 0) {
		    buffer.append(',');
		}
		buffer.append('?');
	    }
	    buffer.append(')');
	    break;

	default:
	    // single parameter
	    buffer.append(" ?");
	    break;
	}
	return buffer.toString();
    }

    /**
     * Returns the values to be filled into the data source query SQL
     * parameters.
     *
     * @return the values to be filled into the data source query SQL
     *         parameters
     * @see #getSqlString()
     */
    public String[] getSqlValues() {
	switch (mOperation) {
	case IS_NULL:
	case IS_NOT_NULL:
	    // no parameter
	    return NO_SQL_VALUES;

	case IN:
	    return SysTool.getTokensTrimmed(mValue, ",");

	default:
	    // single parameter value
	    return new String[] { mValue };
	}
    }

    /**
     * Returns this filter definition as a command entry.
     *
     * @param tag the XML tag name
     * @return this filter definition as a command entry
     */
    public CmdEntry toCmdEntry(String tag) {
	CmdEntry cmd = new CmdEntry(tag);
	cmd.addChild(new CmdEntry(FilterDef.XML_TAG_VARIABLE,
		mVariable));
	cmd.addChild(new CmdEntry(FilterDef.XML_TAG_OPERATION,
		mOperation.toString()));
	cmd.addChild(new CmdEntry(FilterDef.XML_TAG_VALUE, mValue));
	return cmd;
    }

    /**
     * Creates a filter definition from a command entry.
     *
     * @param cmd the command entry
     * @return the equivalent filter definition
     * @throws SimulationException if the definition is invalid
     */
    public static FilterDef valueOf(CmdEntry cmd)
	    throws SimulationException {
	String variable = SysTool.trim2Null(
		cmd.getProperty(XML_TAG_VARIABLE));
	String operation = SysTool.trim2Null(
		cmd.getProperty(XML_TAG_OPERATION));
	String value = SysTool.trim2Null(cmd.getProperty(XML_TAG_VALUE));
	if (variable == null) {
	    throw new SimulationException("Invalid filter definition: "
		    + "missing " + XML_TAG_VARIABLE);
	}
	if (operation == null) {
	    throw new SimulationException("Invalid filter definition: "
		    + "missing " + XML_TAG_OPERATION);
	}

	FilterOperation filterOperation = FilterOperation.get(operation);
	if (!filterOperation.isValidValue(value)) {
	    throw new SimulationException("Invalid filter definition: " + cmd);
	}
	return new FilterDef(variable, filterOperation, value);
    }

    /**
     * Returns whether this definition is valid or not.
     *
     * @return whether this definition is valid or not
     */
    public boolean isValid() {
	return true;
    }

    @Override
    public String toString() {
	StringBuilder buffer = new StringBuilder();
	buffer.append(mVariable).append(' ').append(mOperation);
	switch (mOperation) {
	case IS_NULL:
	case IS_NOT_NULL:
	    // no parameter
	    break;

	case IN:
	    buffer.append(" (").append(mValue).append(')');
	    break;

	default:
	    // single parameter
	    buffer.append(' ').append(mValue);
	    break;
	}
	return buffer.toString();
    }
}
