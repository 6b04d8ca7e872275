/*
 * Turns a parsed Condition tag into an evaluable Condition tree. createCondition validates the
 * tag's id, Variable and Operator, resolves the variable's type and requires that only the
 * matching value tag is filled. Text and single-constant number operators become one TextCondition
 * or NumberCondition; element-of and not-element-of operators for numbers and lists expand into
 * AND and OR composites of such leaves, all sharing the tag's id, presence flag and variable name.
 * Option equality becomes a text equality on the option's techValue. Rejections throw
 * InvalidRuleSetException, except an unknown type id and failed child additions, which escape as
 * RuntimeException.
 */
package com.brirodor.server.rule.conditions;

import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.core.RuleUtils;
import com.brirodor.server.rule.core.Type;
import com.brirodor.server.rule.core.UnknownTypeException;
import com.brirodor.server.rule.operators.ListOperator;
import com.brirodor.server.rule.operators.NumberOperator;
import com.brirodor.server.rule.operators.OptionOperator;
import com.brirodor.server.rule.operators.TextOperator;
import com.brirodor.server.rule.operators.UnknownOperatorException;
import com.brirodor.server.rule.xml.request.ConditionTag;
import com.brirodor.server.rule.xml.request.OperatorTag;
import com.brirodor.server.rule.xml.request.ValueTags.ConditionNumberValueTag;
import com.brirodor.server.rule.xml.request.ValueTags.ListValueTag;
import com.brirodor.server.rule.xml.request.ValueTags.OptionValueTag;
import com.brirodor.server.rule.xml.request.ValueTags.TextValueTag;
import com.brirodor.server.rule.xml.request.VariableTag;

import java.math.BigDecimal;
import java.util.List;

public class ConditionFactory {

    /**
     * Checks run from the outside in: a null tag, a non-positive id and missing Variable or
     * Operator tags are rejected first, so RuleUtils only receives non-null tags when it validates
     * the variable and its fit with the operator.
     */
    public static Condition<?> createCondition(ConditionTag conditionTag) throws InvalidRuleSetException {
        if (conditionTag == null) {
            throw new InvalidRuleSetException("invalid Condition tag");
        }

        // Zero counts as missing, so ids 0 and -3 are both rejected; the accepted id is copied
        // onto every node built below.
        if (conditionTag.getId() <= 0) {
            throw new InvalidRuleSetException("missing or invalid id");
        }

        VariableTag variableTag = conditionTag.getVariable();
        if (variableTag == null) {
            throw new InvalidRuleSetException("missing Variable tag");
        }

        OperatorTag operatorTag = conditionTag.getOperator();
        if (operatorTag == null) {
            throw new InvalidRuleSetException("missing Operator tag");
        }

        RuleUtils.checkVariableTag(variableTag);
        RuleUtils.checkVariableOperatorCompatibility(variableTag, operatorTag);

        // Operator-related messages begin with the operator tag's string form in brackets on its
        // own line, so the reader can locate the failing tag.
        String errorPrefix = "[" + operatorTag.getAsString() + "]\n";

        // The name is required although the operator is looked up by id, because each branch
        // cross-checks the resolved operator against this name.
        String operatorName = operatorTag.getName();
        if (operatorName == null || operatorName.isEmpty()) {
            throw new InvalidRuleSetException(errorPrefix + "missing or empty operator name");
        }

        // All four value slots are read up front; each type branch demands its own slot and
        // rejects the condition if any other slot is filled.
        TextValueTag textValueTag = conditionTag.getTextValue();
        List<ConditionNumberValueTag> numberValueTags = conditionTag.getNumberValueList();
        List<ListValueTag> listValueTags = conditionTag.getListValueList();
        OptionValueTag optionValueTag = conditionTag.getOptionValue();

        Type type;
        // An unknown type id is rethrown as an unchecked RuntimeException wrapping
        // UnknownTypeException, not as InvalidRuleSetException.
        try {
            type = Type.getById(variableTag.getTypeId());
        } catch (UnknownTypeException e) {
            throw new RuntimeException(e);
        }

        switch (type) {
            case TEXT:
                TextOperator textOperator;
                // The operator is resolved by id, and then its toString must equal the tag's name,
                // ignoring case. The mismatch exception is not an UnknownOperatorException, so it
                // passes through the catch unchanged, while an UnknownOperatorException from the
                // lookup is reported as a missing or invalid text operator.
                try {
                    textOperator = TextOperator.getById(operatorTag.getId());
                    if (!textOperator.toString().equalsIgnoreCase(operatorName)) {
                        throw new InvalidRuleSetException(errorPrefix +
                                "mismatching operator id '" + operatorTag.getId() +
                                "' and operator name '" + operatorName + "'");
                    }
                } catch (UnknownOperatorException e) {
                    throw new InvalidRuleSetException(errorPrefix + "missing or invalid text operator");
                }

                // A TEXT condition needs exactly the TextValue slot, holding a non-empty string;
                // an empty value is rejected like a missing one, and that message carries the
                // value tag rather than the operator tag.
                if (textValueTag == null) {
                    throw new InvalidRuleSetException("missing TextValue tag");
                } else if ((numberValueTags.size() != 0) ||
                            (listValueTags.size() != 0) ||
                            (optionValueTag != null)) {
                    throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
                } else if ((textValueTag.getValue() == null) || (textValueTag.getValue().isEmpty())) {
                    throw new InvalidRuleSetException("[" + textValueTag.getAsString() + "]\n missing value");
                }

                // Any text operator becomes a single leaf whose constant is the text value;
                // TextCondition lowercases that value on construction.
                return new TextCondition(conditionTag.getId(),
                                         conditionTag.getIsPresent(),
                                         variableTag.getTechName(),
                                         textOperator,
                                         textValueTag.getValue());
            case NUMBER:
                NumberOperator numberOperator;
                try {
                    // Same id-against-name cross-check as the text branch, using the number
                    // operators.
                    numberOperator = NumberOperator.getById(operatorTag.getId());
                    if (!numberOperator.toString().equalsIgnoreCase(operatorName)) {
                        throw new InvalidRuleSetException(errorPrefix +
                                "mismatching operator id '" + operatorTag.getId() +
                                "' and operator name '" + operatorName + "'");
                    }
                } catch (UnknownOperatorException e) {
                    throw new InvalidRuleSetException(errorPrefix + "missing or invalid number operator");
                }

                // At least one NumberValue is needed and no other kind of value may be set; how
                // many NumberValues are allowed, and with which bounds, is decided per operator
                // below.
                if ((numberValueTags == null) || (numberValueTags.size() == 0)) {
                    throw new InvalidRuleSetException("missing NumberValue tag");
                } else if ((textValueTag != null) ||
                        (listValueTags.size() != 0) ||
                        (optionValueTag != null)) {
                    throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
                }

                // Every leaf and composite below gets these same three values, so each add call
                // sees a matching variable name and the whole tree reports one id and presence
                // flag.
                int id = conditionTag.getId();
                boolean isPresent = conditionTag.getIsPresent();
                String varName = variableTag.getTechName();

                // Only the two set operators are handled here; every other number operator leaves
                // the switch and is built as a single constant comparison after it.
                switch (numberOperator) {
                    case ELEMENT_OF_NUMBER :
                        // matches if the value equals a constant or lies within any low..high range
                        checkNumberValueList(numberValueTags, true);
                        // checkNumberValueList has just allowed several tags, each with at least
                        // one bound and low not above high. Each tag adds one OR branch: for tags
                        // 3..3 and 10..20 the tree is EQUALS_NUMBER 3 OR (GTEQ_NUMBER 10 AND
                        // LTEQ_NUMBER 20).
                        OrCompositeCondition<BigDecimal> orCompositeCondition =
                                new OrCompositeCondition<>(id, isPresent, varName);
                        try {
                            for (ConditionNumberValueTag numberValueTag : numberValueTags) {
                                BigDecimal low = numberValueTag.getLow();
                                BigDecimal high = numberValueTag.getHigh();
                                // compareTo ignores scale, so low 2.0 and high 2.00 count as a
                                // constant, whereas equals would treat them as a range.
                                if ((low != null) && (high != null) && (low.compareTo(high) == 0)) {
                                    orCompositeCondition.add(
                                            new NumberCondition(id, isPresent, varName, NumberOperator.EQUALS_NUMBER, low));
                                } else {
                                    AndCompositeCondition<BigDecimal> andCompositeCondition =
                                            new AndCompositeCondition<>(id, isPresent, varName);
                                    // A missing bound leaves that side open: a tag with only low 5
                                    // yields an AND holding just GTEQ_NUMBER 5.
                                    if (low != null) {
                                        andCompositeCondition.add(
                                                new NumberCondition(id, isPresent, varName, NumberOperator.GTEQ_NUMBER, low));
                                    }
                                    if (high != null) {
                                        andCompositeCondition.add(
                                                new NumberCondition(id, isPresent, varName, NumberOperator.LTEQ_NUMBER, high));
                                    }
                                    orCompositeCondition.add(andCompositeCondition);
                                }
                            }
                        } catch (InvalidRuleSetException e) {
                            // add throws only if varName is null, since every child shares it;
                            // that case is rethrown unchecked.
                            throw new RuntimeException(e);
                        }
                        return orCompositeCondition;

                    case NOT_ELEMENT_OF_NUMBER :
                        // matches if the value differs from every constant and lies outside every range
                        checkNumberValueList(numberValueTags, true);
                        // Mirror image of the element-of tree with the opposite operators: for
                        // tags 3..3 and 10..20 it builds NOT_EQUALS_NUMBER 3 AND (LT_NUMBER 10 OR
                        // GT_NUMBER 20).
                        AndCompositeCondition<BigDecimal> andCompositeCondition =
                                new AndCompositeCondition<>(id, isPresent, varName);
                        try {
                            for (ConditionNumberValueTag numberValueTag : numberValueTags) {
                                BigDecimal low = numberValueTag.getLow();
                                BigDecimal high = numberValueTag.getHigh();
                                if ((low != null) && (high != null) && (low.compareTo(high) == 0)) {
                                    andCompositeCondition.add(
                                            new NumberCondition(id, isPresent, varName, NumberOperator.NOT_EQUALS_NUMBER, low));
                                } else {
                                    OrCompositeCondition<BigDecimal> orNestedCompositeCondition =
                                            new OrCompositeCondition<>(id, isPresent, varName);
                                    // As above, a missing bound drops its test, so a tag with only
                                    // high 8 gives an OR holding just GT_NUMBER 8.
                                    if (low != null) {
                                        orNestedCompositeCondition.add(
                                                new NumberCondition(id, isPresent, varName, NumberOperator.LT_NUMBER, low));
                                    }
                                    if (high != null) {
                                        orNestedCompositeCondition.add(
                                                new NumberCondition(id, isPresent, varName, NumberOperator.GT_NUMBER, high));
                                    }
                                    andCompositeCondition.add(orNestedCompositeCondition);
                                }

                            }
                        } catch (InvalidRuleSetException e) {
                            // Same unchecked rethrow as in the element-of branch; only a null
                            // varName can trigger it.
                            throw new RuntimeException(e);
                        }
                        return andCompositeCondition;
                }

                // Single-constant operators take exactly one tag whose low and high are both set
                // and equal, for example low = high = 7; that low becomes the constant.
                checkNumberValueList(numberValueTags, false);
                return new NumberCondition(id,
                        isPresent,
                        varName,
                        numberOperator,
                        numberValueTags.get(0).getLow());

            case LIST:
                ListOperator listOperator;
                try {
                    // Resolved and cross-checked against the name as for text, using the list
                    // operators.
                    listOperator = ListOperator.getById(operatorTag.getId());
                    if (!listOperator.toString().equalsIgnoreCase(operatorName)) {
                        throw new InvalidRuleSetException(errorPrefix +
                                "mismatching operator id '" + operatorTag.getId() +
                                "' and operator name '" + operatorName + "'");
                    }
                } catch (UnknownOperatorException e) {
                    throw new InvalidRuleSetException(errorPrefix + "missing or invalid list operator");
                }

                // A LIST condition needs at least one ListValue and no text, number or option
                // value.
                if (listValueTags.size() == 0) {
                    throw new InvalidRuleSetException("missing ListValue tag");
                } else if ((textValueTag != null) ||
                        (numberValueTags.size() != 0) ||
                        (optionValueTag != null)) {
                    throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
                }

                // Every entry is validated before any leaf is built, so one bad ListValue rejects
                // the whole condition.
                for (ListValueTag listValueTag : listValueTags) {
                    checkListValueTag(listValueTag);
                }

                // These locals are declared in the NUMBER case; switch cases share one scope, so
                // they are visible here but not definitely assigned and must be set again.
                id = conditionTag.getId();
                isPresent = conditionTag.getIsPresent();
                varName = variableTag.getTechName();

                switch (listOperator) {
                    case ELEMENT_OF_LIST :
                        // Each entry adds an EQUALS_TEXT leaf on its techValue and the leaves are
                        // ORed; the entry's id and name are validated but play no part in
                        // matching.
                        OrCompositeCondition<String> orCompositeCondition =
                                new OrCompositeCondition<>(id, isPresent, varName);
                        for (ListValueTag listValueTag : listValueTags) {
                            try {
                                orCompositeCondition.add(new TextCondition(id,
                                        isPresent,
                                        varName,
                                        TextOperator.EQUALS_TEXT,
                                        listValueTag.getTechValue()));
                            } catch (InvalidRuleSetException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        return orCompositeCondition;

                    case NOT_ELEMENT_OF_LIST :
                        // Each entry adds a NOT_EQUALS_TEXT leaf on its techValue and the leaves
                        // are ANDed.
                        AndCompositeCondition<String> andCompositeCondition =
                                new AndCompositeCondition<>(id, isPresent, varName);
                        for (ListValueTag listValueTag : listValueTags) {
                            try {
                                andCompositeCondition.add(new TextCondition(id,
                                        isPresent,
                                        varName,
                                        TextOperator.NOT_EQUALS_TEXT,
                                        listValueTag.getTechValue()));
                            } catch (InvalidRuleSetException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        return andCompositeCondition;

                    // Any other list operator is rejected here, even though it resolved and
                    // matched its name.
                    default:
                        throw new InvalidRuleSetException("unknown list operator :" + listOperator.toString());
                }

            case OPTION:
                OptionOperator optionOperator;
                try {
                    // Same id-against-name cross-check, using the option operators.
                    optionOperator = OptionOperator.getById(operatorTag.getId());
                    if (!optionOperator.toString().equalsIgnoreCase(operatorName)) {
                        throw new InvalidRuleSetException(errorPrefix +
                                "mismatching operator id '" + operatorTag.getId() +
                                "' and operator name '" + operatorTag.getName() + "'");
                    }
                } catch (UnknownOperatorException e) {
                    throw new InvalidRuleSetException(errorPrefix + "missing or invalid list operator");
                }

                // An OPTION condition needs exactly the OptionValue slot, with a positive id and a
                // non-empty techValue and name, checked in that order.
                if (optionValueTag == null) {
                    throw new InvalidRuleSetException("missing OptionValue tag");
                } else if ((textValueTag != null) ||
                        (numberValueTags.size() != 0) ||
                        (listValueTags.size() != 0)) {
                    throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
                } else if (optionValueTag.getId() <= 0) {
                    throw new InvalidRuleSetException("[" + optionValueTag.getAsString() + "]\n" +
                            "missing or invalid id = " + optionValueTag.getId());
                } else if ((optionValueTag.getTechValue() == null)|| (optionValueTag.getTechValue().isEmpty())) {
                    throw new InvalidRuleSetException("[" + optionValueTag.getAsString() + "]\n" +
                            "missing or empty techValue");
                } else if ((optionValueTag.getName() == null)|| (optionValueTag.getName().isEmpty())) {
                    throw new InvalidRuleSetException("[" + optionValueTag.getAsString() + "]\n" +
                            "missing or empty name");
                }

                // Only EQUALS_OPTION is supported; it is reduced to an EQUALS_TEXT leaf on the
                // option's techValue, so the option's id and name play no part in matching.
                switch (optionOperator) {
                    case EQUALS_OPTION:
                        return new TextCondition(conditionTag.getId(),
                                conditionTag.getIsPresent(),
                                variableTag.getTechName(),
                                TextOperator.EQUALS_TEXT,
                                optionValueTag.getTechValue());

                    default:
                        throw new InvalidRuleSetException("unknown option operator :" + optionOperator.toString());
                }
        }
        // Reached only for a Type constant without a case above, since every case returns or
        // throws on each path.
        throw new InvalidRuleSetException("unknown typeName '" + type + "'");
    }

    /**
     * Two modes. With valueListAllowed false, exactly one tag is allowed and both bounds must be
     * set and equal, so 2..2 passes and 2..3 fails. With it true, any number of tags pass, each
     * needing at least one bound and, when both are set, low not above high, so 5..null passes and
     * 5..3 fails.
     */
    private static void checkNumberValueList(List<ConditionNumberValueTag> numberValueList,
                                               boolean valueListAllowed) throws InvalidRuleSetException {
        if ((numberValueList == null) || (numberValueList.size() == 0))  {
            throw new InvalidRuleSetException("missing NumberValue tag");
        }

        if (!valueListAllowed) {
            if (numberValueList.size() > 1) {
                throw new InvalidRuleSetException("invalid number of NumberValue tags: '" + numberValueList.size() +
                        "'(only 1 is expected)");
            }
            ConditionNumberValueTag valueTag = numberValueList.get(0);
            BigDecimal low = valueTag.getLow();
            BigDecimal high = valueTag.getHigh();
            if (low == null) {
                throw new InvalidRuleSetException("[" + valueTag.getAsString() + "]\n" + "missing attribute 'low'");
            } else if (high == null) {
                throw new InvalidRuleSetException("[" + valueTag.getAsString() + "]\n" + "missing attribute 'high'");
            } else if (low.compareTo(high) != 0) {
                throw new InvalidRuleSetException("[" + valueTag.getAsString() + "]\n" +
                        "value must be constant (low = high)");
            }
        } else {
            for (ConditionNumberValueTag numberValueTag : numberValueList) {
                BigDecimal low = numberValueTag.getLow();
                BigDecimal high = numberValueTag.getHigh();
                // A tag with neither bound would build an empty composite, so it is rejected.
                if (low == null && high == null) {
                    throw new InvalidRuleSetException("[" + numberValueTag.getAsString() + "]\n" +
                            "missing attributes 'low' and 'high'");
                } else if ((low != null) && (high != null) && (low.compareTo(high) > 0)) {
                    throw new InvalidRuleSetException("[" + numberValueTag.getAsString() + "]\n" +
                            "invalid range '" + low + " > " + high + "'");
                }
            }
        }
    }

    /**
     * Checks run in order and stop at the first failure: null tag, non-positive id, missing or
     * empty techValue, then missing or empty name.
     */
    private static void checkListValueTag(ListValueTag listValueTag) throws InvalidRuleSetException {
        if (listValueTag == null) {
            throw new InvalidRuleSetException("missing ListValue tag");
        } else if (listValueTag.getId() <= 0) {
            throw new InvalidRuleSetException("[" + listValueTag.getAsString() + "]\n" +
                    "missing or invalid id = " + listValueTag.getId());
        } else if ((listValueTag.getTechValue() == null) || (listValueTag.getTechValue().isEmpty())) {
            throw new InvalidRuleSetException("[" + listValueTag.getAsString() + "]\n" +
                    "missing or empty techValue");
        } else if ((listValueTag.getName() == null) || (listValueTag.getName().isEmpty())) {
            throw new InvalidRuleSetException("[" + listValueTag.getAsString() + "]\n" +
                    "missing or empty name");
        }
    }
}
