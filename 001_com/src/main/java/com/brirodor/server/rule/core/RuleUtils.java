/*
 * Static validation helpers that reject malformed variable tags and mismatched variable/operator
 * pairs by throwing InvalidRuleSetException. Each message starts with the string form of the
 * offending tag or tags, each on its own line, so the failing element can be found in the rule
 * set.
 */
package com.brirodor.server.rule.core;

import com.brirodor.server.rule.xml.request.OperatorTag;
import com.brirodor.server.rule.xml.request.VariableTag;

import java.util.Locale;

public class RuleUtils {

    private RuleUtils() {
        super();
    }
    
    /**
     * Checks run in a fixed order and stop at the first failure: a positive id, then a non-empty
     * technical name, name and type name, then a type id that resolves and matches the type name
     * ignoring case. For example, typeId 200 with typeName "number" passes, "text" fails as a
     * mismatch, and typeId 999 fails as an invalid type.
     */
    public static void checkVariableTag(final VariableTag variableTag) throws InvalidRuleSetException {
        String errPfx = "[" + variableTag.getAsString() + "]\n";
        if (variableTag.getId() <= 0) {
            throw new InvalidRuleSetException(errPfx + "missing or invalid variable id");
        }
        if (variableTag.getTechName() == null || variableTag.getTechName().isEmpty()) {
            throw new InvalidRuleSetException(errPfx + "missing or empty technical name");
        }
        if (variableTag.getName() == null || variableTag.getName().isEmpty()) {
            throw new InvalidRuleSetException(errPfx + "missing or empty variable name");
        }
        if (variableTag.getTypeName() == null || variableTag.getTypeName().isEmpty()) {
            throw new InvalidRuleSetException(errPfx + "missing or empty typeName");
        }
        try {
            final String type = Type.getById(variableTag.getTypeId()).toString();
            if (!type.equalsIgnoreCase(variableTag.getTypeName())) {
                throw new InvalidRuleSetException(errPfx + "mismatching variable typeId '" + variableTag.getTypeId()
                        + "' and variable typeName '" + variableTag.getTypeName() + "'");
            }
        } catch (UnknownTypeException ute) {
            // An unknown type id is rethrown as a rule set error, so callers handle only one
            // exception type.
            throw new InvalidRuleSetException(errPfx + "invalid type");
        }
    }
    
    /**
     * Accepts the pair only when the upper-cased operator name ends with the upper-cased type
     * name. For example, "lt_number" with type "Number" passes, while "EQUALS_TEXT" with "Number"
     * fails. Both names must be non-null; calling checkVariableTag first ensures this for the type
     * name.
     */
    public static void checkVariableOperatorCompatibility(final VariableTag variableTag, final OperatorTag operatorTag)
            throws InvalidRuleSetException {
        final String errPfx = "[" + variableTag.getAsString() + "]\n[" + operatorTag.getAsString() + "]\n";
        final String operName = operatorTag.getName().toUpperCase(Locale.ENGLISH);
        final String varType = variableTag.getTypeName().toUpperCase(Locale.ENGLISH);
        if (!operName.endsWith(varType)) {
            throw new InvalidRuleSetException(errPfx + "mismatching variable type '" + variableTag.getTypeName()
                    + "' and operator '" + operatorTag.getName() + "'");
        }
    }
}
