package com.brirodor.server.rule.xml.request;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Contains marshaling/unmarshalling logic (data for RuleManagement.xml)
 *
 * <pre>
 *
 * Example of desired output:
 * <p>
 *
 * &lt;RuleSets>
 *       &lt;RuleSet id="1" techName="SubvertingAccessControl" tenantId="1" version="1">
 *             &lt;Rules>
 *
 *             &lt;/Rules>
 *       &lt;/RuleSet>
 * &lt;/RuleSets>
 *
 * </pre>
 */
@XmlRootElement(name = "RuleSets")
@XmlAccessorType(XmlAccessType.FIELD)
public class RuleSetsTag {

    @XmlElement(name = "RuleSet", required = true)
    private List<RuleSetTag> mRuleSets;

    public RuleSetsTag() {
    }

    /**
     * Keeps the caller's list itself, so changes through either reference are seen by both.
     */
    public RuleSetsTag(List<RuleSetTag> ruleSetList) {
        this.mRuleSets = ruleSetList;
    }

    /**@return Returns the list of RuleSet tags*/
    public List<RuleSetTag> getRuleSetList() {
        // A null list becomes an empty one on first access. This covers the no-arg constructor, a
        // RuleSets element with no RuleSet, and a null argument.
        if (mRuleSets == null) mRuleSets = new ArrayList<>();
        return mRuleSets;
    }
}
