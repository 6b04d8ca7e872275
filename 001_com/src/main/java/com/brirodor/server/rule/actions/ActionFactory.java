/*
 * Builds an Action from one parsed Action tag after validating it. The variable's type id selects
 * which of four value tags must be present, and every other value tag must be absent. The chosen
 * tag's content is checked before its value becomes the action's value under the variable's
 * technical name. Problems are reported as InvalidRuleSetException, whose messages RuleConverter
 * prefixes with the tag path.
 */
package com.brirodor.server.rule.actions;

import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.core.RuleUtils;
import com.brirodor.server.rule.core.Type;
import com.brirodor.server.rule.core.UnknownTypeException;
import com.brirodor.server.rule.xml.request.ActionTag;
import com.brirodor.server.rule.xml.request.ValueTags;
import com.brirodor.server.rule.xml.request.VariableTag;

public class ActionFactory {

	/**
	 * All four value tags are read up front, so each type branch can test both its own tag and the
	 * absence of the other three.
	 */
	public static Action createAction(ActionTag actionTag) throws InvalidRuleSetException {
		ValueTags.TextValueTag textValueTag = null;
		ValueTags.ActionNumberValueTag numberValueTag = null;
		ValueTags.ListValueTag listValueTag = null;
		ValueTags.OptionValueTag optionValueTag = null;

		if (actionTag == null)
			throw new InvalidRuleSetException("invalid Action tag");

		// check id
		if (actionTag.getId() <= 0)
			throw new InvalidRuleSetException("missing or invalid id");
	
		// get Variable tag
		VariableTag variableTag = actionTag.getVariable();
		if (variableTag == null)
			throw new InvalidRuleSetException("missing Variable tag");
		// Further variable checks are delegated here, before any value tag is looked at.
		RuleUtils.checkVariableTag(variableTag);
		textValueTag = actionTag.getTextValue();
		numberValueTag = actionTag.getNumberValue();
		listValueTag = actionTag.getListValue();
		optionValueTag = actionTag.getOptionValue();

		// create the appropriate action
		Type type = null;
		try {
			type = Type.getById(variableTag.getTypeId());
		} catch (UnknownTypeException e) {
			// An unknown type id escapes as an unchecked exception rather than
			// InvalidRuleSetException, so RuleConverter's catch blocks do not prefix it.
			throw new RuntimeException(e);
		}
		switch (type) {
			case TEXT:
				if (textValueTag == null)
					throw new InvalidRuleSetException("missing TextValue tag");
				// Example: a TEXT variable whose tag also carries a NumberValue fails here, even
				// if its TextValue is fine.
				if ((numberValueTag != null) || (listValueTag != null) || (optionValueTag != null))
					throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
				// An empty string counts as missing for text.
				if ((textValueTag.getValue() == null) || (textValueTag.getValue().isEmpty()))
					throw new InvalidRuleSetException("[" + textValueTag.getAsString() + "]" + "\n" + " missing value");
				return(new Action(variableTag.getTechName(), textValueTag.getValue()));
	
			case NUMBER:
				if (numberValueTag == null)
					throw new InvalidRuleSetException("missing NumberValue tag");
				if ((textValueTag != null) || (listValueTag != null) || (optionValueTag != null))
					throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
				// Number has only a null check; the value is stored as the tag returns it.
				if (numberValueTag.getValue() == null)
					throw new InvalidRuleSetException("[" + numberValueTag.getAsString() + "]" + "\n" + " missing value");
				return(new Action(variableTag.getTechName(), numberValueTag.getValue()));
	
			case LIST:
				if (listValueTag == null)
					throw new InvalidRuleSetException("missing ListValue tag");
				if ((textValueTag != null) || (numberValueTag != null) || (optionValueTag != null))
					throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
				// List values must carry a positive id, a techValue and a name, but only techValue
				// becomes the action's value.
				if (listValueTag.getId() <= 0)
					throw new InvalidRuleSetException("[" + listValueTag.getAsString() + "]" + "\n" + "missing or invalid id = " + listValueTag.getId());
				if ((listValueTag.getTechValue() == null) || (listValueTag.getTechValue().isEmpty()))
					throw new InvalidRuleSetException("[" + listValueTag.getAsString() + "]" + "\n" + "missing or empty techValue");
				if ((listValueTag.getName() == null) || listValueTag.getName().isEmpty())
					throw new InvalidRuleSetException("[" + listValueTag.getAsString() + "]" + "\n" + "missing or empty name");
				return(new Action(variableTag.getTechName(), listValueTag.getTechValue()));
	
			case OPTION:
				if (optionValueTag == null)
					throw new InvalidRuleSetException("missing OptionValue tag");
				if ((textValueTag != null) || (numberValueTag != null) || (listValueTag != null))
					throw new InvalidRuleSetException("mismatching variable type '" + type + "' and value type");
				// Option values go through the same three checks as list values.
				if (optionValueTag.getId() <= 0)
					throw new InvalidRuleSetException("[" + optionValueTag.getAsString() + "]" + "\n" + "missing or invalid id = " + optionValueTag.getId());
				if ((optionValueTag.getTechValue() == null) || (optionValueTag.getTechValue().isEmpty()))
					throw new InvalidRuleSetException("[" + optionValueTag.getAsString() + "]" + "\n" + "missing or empty techValue");
				if ((optionValueTag.getName() == null) || (optionValueTag.getName().isEmpty()))
					throw new InvalidRuleSetException("[" + optionValueTag.getAsString() + "]" + "\n" + "missing or empty name");
				return(new Action(variableTag.getTechName(), optionValueTag.getTechValue()));
	
			// Reached for any type constant other than the four handled above.
			default:
				throw new InvalidRuleSetException("unknown typeName '" + type + "'");
		}
	}

}
