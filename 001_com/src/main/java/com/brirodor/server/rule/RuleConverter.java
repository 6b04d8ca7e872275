/*
 * Turns a parsed rule-management document, either a request or a persistence response, into a list
 * of RuleSet objects, validating each level on the way down. Both public entry points check the
 * header, then hand every RuleSet tag to the private convert, which walks rules, conditions and
 * actions and builds each through ConditionFactory and ActionFactory. Validation stops at the
 * first problem by throwing InvalidRuleSetException. Each nesting level prefixes the message with
 * its tag's bracketed string, so the error shows the path to the bad element.
 */
package com.brirodor.server.rule;

import com.brirodor.server.rule.actions.Action;
import com.brirodor.server.rule.actions.ActionFactory;
import com.brirodor.server.rule.conditions.Condition;
import com.brirodor.server.rule.conditions.ConditionFactory;
import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.core.RuleFormatVersions;
import com.brirodor.server.rule.xml.persistence.PersistenceRuleManagementTag;
import com.brirodor.server.rule.xml.request.ActionTag;
import com.brirodor.server.rule.xml.request.ActionsTag;
import com.brirodor.server.rule.xml.request.ConditionTag;
import com.brirodor.server.rule.xml.request.ConditionsTag;
import com.brirodor.server.rule.xml.request.RuleManagementTag;
import com.brirodor.server.rule.xml.request.RuleSetTag;
import com.brirodor.server.rule.xml.request.RuleSetsTag;
import com.brirodor.server.rule.xml.request.RuleTag;
import com.brirodor.server.rule.xml.request.RulesTag;

import java.util.ArrayList;
import java.util.List;

public class RuleConverter {

	/**
	 * Request variant: besides the checks it shares with the response variant, it also requires a
	 * positive archiveId and a non-empty createDate. Returns one RuleSet per RuleSet tag in
	 * document order, and never returns an empty list.
	 */
	public static List<RuleSet> convert(RuleManagementTag requestXml) throws InvalidRuleSetException {
		List<RuleSet> ruleSetList = new ArrayList<RuleSet>();

		// check RuleManagement tag
		if (requestXml.isMissingOrEmpty())
			throw new InvalidRuleSetException("missing or empty RuleManagement tag");

		// check archive id
		if (requestXml.getArchiveId() <= 0)
			throw new InvalidRuleSetException("missing or invalid archiveId");

		// check create date
		if ((requestXml.getCreateDate() == null) || requestXml.getCreateDate().isEmpty())
			throw new InvalidRuleSetException("missing or invalid createDate");

		// check format version
		try {
			// Only the exception matters here: the looked-up format is discarded, so this call
			// just rejects versions the request format does not know.
			RuleFormatVersions.RequestFormat.getByVersion(requestXml.getFormatVersion());
		} catch (IllegalArgumentException e) {
			throw new InvalidRuleSetException("unknown formatVersion");
		}

		// get RuleSets tag
		RuleSetsTag ruleSetsTag = requestXml.getRuleSetsTag();
		if (ruleSetsTag == null)
			throw new InvalidRuleSetException("missing RuleSets tag");

		// get RuleSet tag(s)
		List<RuleSetTag> ruleSetTagList = ruleSetsTag.getRuleSetList();
		if (ruleSetTagList.size() == 0)
			throw new InvalidRuleSetException("missing RuleSet tag");

		// convert Rule Sets
		for (RuleSetTag ruleSetTag : ruleSetTagList) {
			// A failure in any nested set aborts the whole conversion, and no partial list is
			// returned.
			ruleSetList.add(convert(ruleSetTag));
		}

		return(ruleSetList);
	}

	/**
	 * Response variant: same structure as the request path, but checked against the response
	 * formats and without the archiveId and createDate requirements.
	 */
	public static List<RuleSet> convert(PersistenceRuleManagementTag responseXml) throws InvalidRuleSetException {
		List<RuleSet> ruleSetList = new ArrayList<RuleSet>();

		// check RuleManagement tag
		if (responseXml.isMissingOrEmpty())
			throw new InvalidRuleSetException("missing or empty RuleManagement tag");

		// check format version
		try {
			RuleFormatVersions.ResponseFormat.getByVersion(responseXml.getFormatVersion());
		} catch (IllegalArgumentException e) {
			// Unlike the request path, this message quotes the rejected version.
			throw new InvalidRuleSetException("unknown formatVersion '" + responseXml.getFormatVersion() + "'");
		}

		// get RuleSets tag
		RuleSetsTag ruleSetsTag = responseXml.getRuleSetsTag();
		if (ruleSetsTag == null)
			throw new InvalidRuleSetException("missing RuleSets tag");

		// get RuleSet tag(s)
		List<RuleSetTag> ruleSetTagList = ruleSetsTag.getRuleSetList();
		if (ruleSetTagList.size() == 0)
			throw new InvalidRuleSetException("missing RuleSet tag");

		// convert Rule Sets
		for (RuleSetTag ruleSetTag : ruleSetTagList) {
			ruleSetList.add(convert(ruleSetTag));
		}

		return(ruleSetList);
	}

	private static RuleSet convert(RuleSetTag ruleSetTag) throws InvalidRuleSetException {
		// Prefix for every error below. For a failing action, the message reads as the set's
		// bracketed string, then the rule's, then the action's, then the cause, each on its own
		// line.
		String ruleSetSource = "[" + ruleSetTag.getAsString() + "]" + "\n";
		List<Rule> ruleList = null;

		// check id, technical name, tenant, version
		if (ruleSetTag.getId() <= 0)
			throw new InvalidRuleSetException(ruleSetSource + "missing or invalid id");
		if ((ruleSetTag.getTechName() == null) || ruleSetTag.getTechName().isEmpty())
			throw new InvalidRuleSetException(ruleSetSource + "missing or empty technical name");
		// Tenant 0 is accepted, whereas id and version must be at least 1.
		if (ruleSetTag.getTenantId() < 0)
			throw new InvalidRuleSetException(ruleSetSource + "invalid tenant id");
		if (ruleSetTag.getVersion() <= 0)
			throw new InvalidRuleSetException(ruleSetSource + "missing or invalid version");

		ruleList = new ArrayList<Rule>();
		// get Rules tag
		RulesTag rulesTag = ruleSetTag.getRulesTag();
		if (rulesTag == null)
			throw new InvalidRuleSetException(ruleSetSource + "missing Rules tag");

		// get Rule tag(s)
		List<RuleTag> ruleTagList = rulesTag.getRuleList();
		if (ruleTagList.size() == 0)
			throw new InvalidRuleSetException(ruleSetSource + "missing Rule tag");

		for (RuleTag ruleTag : ruleTagList) {
			String ruleSource = ruleSetSource + "[" + ruleTag.getAsString() + "]" + "\n";
			List<Condition<?>> conditionList = null;
			List<Action> actionList = null;

			// check id, name, number, position, version
			if (ruleTag.getId() <= 0)
				throw new InvalidRuleSetException(ruleSource + "missing or invalid id");
			if ((ruleTag.getName() == null) || ruleTag.getName().isEmpty())
				throw new InvalidRuleSetException(ruleSource + "missing or empty name");
			if (ruleTag.getNumber() <= 0)
				throw new InvalidRuleSetException(ruleSource + "missing or invalid number");
			// Position 0 is allowed; position decides rule order in RuleSet and also rule
			// equality.
			if (ruleTag.getPosition() < 0)
				throw new InvalidRuleSetException(ruleSource + "invalid position");
			if (ruleTag.getVersion() <= 0)
				throw new InvalidRuleSetException(ruleSource + "missing or invalid version");

			conditionList = new ArrayList<Condition<?>>();
			actionList = new ArrayList<Action>();

			// get Conditions tag
			ConditionsTag conditionsTag = ruleTag.getConditionsTag();
			// The Conditions tag must exist but may hold no Condition tags.
			if (conditionsTag == null)
				throw new InvalidRuleSetException(ruleSource + "missing Conditions tag");

			// create Condition(s)
			List<ConditionTag> conditionTagList = conditionsTag.getConditionList();
			for (ConditionTag conditionTag : conditionTagList) {
				String conditionSource = ruleSource + "[" + conditionTag.getAsString() + "]" + "\n";
				try {
					conditionList.add(ConditionFactory.createCondition(conditionTag));
				} catch (InvalidRuleSetException e) {
					// Rewraps the factory's message with the condition path prefix, keeping only
					// its message text.
					throw new InvalidRuleSetException(conditionSource + e.getMessage());
				}
			}

			// get Actions tag
			ActionsTag actionsTag = ruleTag.getActionsTag();
			if (actionsTag == null)
				throw new InvalidRuleSetException(ruleSource + "missing Actions tag");

			// create Action(s)
			List<ActionTag> actionTagList = actionsTag.getActionList();
			for (ActionTag actionTag : actionTagList) {
				String actionSource = ruleSource + "[" + actionTag.getAsString() + "]" + "\n";
				try {
					actionList.add(ActionFactory.createAction(actionTag));
				} catch (InvalidRuleSetException e) {
					throw new InvalidRuleSetException(actionSource + e.getMessage());
				}
			}

			// conditions require at least one action
			if ((conditionTagList.size() != 0) && (actionTagList.size() == 0))
				throw new InvalidRuleSetException(ruleSource + "missing Action tag(s): if conditions are defined, there have to be actions");

			// Name, id, version, position and active flag come straight from the tag; the freshly
			// built lists are handed over without copying.
			Rule rule = new Rule(ruleTag.getName(), ruleTag.getId(), ruleTag.getVersion(), ruleTag.getPosition(), ruleTag.getIsActive(), conditionList, actionList);
			ruleList.add(rule);
		}

		// RuleSet takes its name, id, tenant and version from the same tag and sorts ruleList by
		// position.
		return(new RuleSet(ruleSetTag, ruleList));
	}

}
