/*
 * Groups the rules of one rule set with its identifying data and its source tag, keeping the rules
 * ordered by position.
 */
package com.brirodor.server.rule;

import com.brirodor.server.rule.core.InvalidRuleSetException;
import com.brirodor.server.rule.xml.request.RuleSetTag;

import java.util.Collections;
import java.util.List;

public class RuleSet {

	private final String mName;
	private final int mId;
	private final long mTenantId;
	private final int mVersion;
	private final List<Rule> mRules;
	private final RuleSetTag mRuleSetTag;

	/**
	 * Takes the technical name, id, tenant and version from the tag itself.
	 */
	public RuleSet(RuleSetTag ruleSetTag, List<Rule> rules) throws InvalidRuleSetException {
		this(ruleSetTag, ruleSetTag.getTechName(), ruleSetTag.getId(), ruleSetTag.getTenantId(), ruleSetTag.getVersion(), rules);
	}

	public RuleSet(RuleSetTag ruleSetTag, String name, int id, long tenantId, int version, List<Rule> rules) throws InvalidRuleSetException {
		// check rules
		if (rules == null)
			throw new InvalidRuleSetException("missing Rules");

		// sort rules
		Collections.sort(rules);

		mRules = rules;
		mRuleSetTag = ruleSetTag;
		mName = name;
		mId = id;
		mTenantId = tenantId;
		mVersion = version;
	}

	public String getName() {
		return mName;
	}

	public int getId() {
		return mId;
	}

	public long getTenantId() {
		return mTenantId;
	}

	public int getVersion() {
		return mVersion;
	}

	public List<Rule> getRules() {
		return mRules;
	}

	public RuleSetTag getRuleSetTag() {
		return mRuleSetTag;
	}

}
